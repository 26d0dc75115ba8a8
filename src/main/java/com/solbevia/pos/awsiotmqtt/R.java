package com.solbevia.pos.awsiotmqtt;

public final class R {
    private R() {}
}

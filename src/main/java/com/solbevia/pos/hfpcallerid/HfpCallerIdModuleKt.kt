package com.solbevia.pos.hfpcallerid

import java.util.UUID

/**
 * Service UUID on the Bluetooth base UUID; connect looks up this record on the phone.
 */
internal val HFP_UUID: UUID = UUID.fromString("0000111f-0000-1000-8000-00805f9b34fb")

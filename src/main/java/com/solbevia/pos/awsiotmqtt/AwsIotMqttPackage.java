/*
 * Gives React Native one new AwsIotMqttModule, built on the context it passes, each time it asks
 * this package for modules.
 */
package com.solbevia.pos.awsiotmqtt;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the AWS IoT MQTT module only; it provides no view managers.
 */
public class AwsIotMqttPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // singletonList is immutable, so the list can't be added to afterwards.
    return Collections.singletonList(new AwsIotMqttModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}

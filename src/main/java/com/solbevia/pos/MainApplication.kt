/*
 * Gives React Native's host the app's package list, the JS entry module name and a fixed
 * developer-support setting, and builds the ReactHost from that same host. packages is created
 * once with the Application and kept as a public property. getPackages therefore hands out the
 * same package instances on every call, and other code can read the list directly.
 */
package com.solbevia.pos

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.solbevia.pos.awsiotmqtt.AwsIotMqttPackage
import com.solbevia.pos.customerdisplay.CustomerDisplayPackage
import com.solbevia.pos.customserial.CustomSerialPackage
import com.solbevia.pos.hfpcallerid.HfpCallerIdPackage
import com.solbevia.pos.landiscovery.LanDiscoveryPackage

/**
 * The app's Application: hands React Native its core package and the app's five native packages.
 */
open class MainApplication : Application(), ReactApplication {

  val packages: List<ReactPackage> = listOf(
    MainReactPackage(),
    AwsIotMqttPackage(),
    CustomSerialPackage(),
    HfpCallerIdPackage(),
    LanDiscoveryPackage(),
    CustomerDisplayPackage(),
  )

  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> = this@MainApplication.packages

      override fun getJSMainModuleName(): String = "index"

      override fun getUseDeveloperSupport(): Boolean = false
    }

  /**
   * A getter, so getDefaultReactHost is called again on every read.
   */
  override val reactHost: ReactHost?
    get() = getDefaultReactHost(applicationContext, reactNativeHost)
}

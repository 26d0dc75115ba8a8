/*
 * Exposes a single CustomerDisplayModule to React Native and no view managers; each
 * ReactApplicationContext passed in gets its own new module instance.
 */
package com.solbevia.pos.customerdisplay

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class CustomerDisplayPackage : ReactPackage {
  override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
    listOf(CustomerDisplayModule(ctx))

  override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}

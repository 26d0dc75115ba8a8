package com.solbevia.pos.landiscovery

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Paquete que registra el módulo nativo `LanDiscovery` (descubrimiento Zeroconf en la LAN).
 */
class LanDiscoveryPackage : ReactPackage {
  /**
   * The only module in this package; it registers no view managers.
   */
  override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
      listOf(LanDiscoveryModule(ctx))

  override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}

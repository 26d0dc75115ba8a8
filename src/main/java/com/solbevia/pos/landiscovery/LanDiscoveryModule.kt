package com.solbevia.pos.landiscovery

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.net.Inet4Address
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Zeroconf (mDNS/DNS-SD) peer discovery on the local network via Android NsdManager.
 *
 * Resolve is best-effort: returns null (instead of rejecting) if no peer with that name is found
 * within the timeout.
 */
class LanDiscoveryModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "LanDiscovery"

  private val nsd: NsdManager by lazy {
    reactContext.getSystemService(Context.NSD_SERVICE) as NsdManager
  }

  private val main = Handler(Looper.getMainLooper())

  // At most one active registration for this app instance (re-publish replaces it).
  private var registration: NsdManager.RegistrationListener? = null

  @ReactMethod
  fun publish(serviceType: String, serviceName: String, port: Int, promise: Promise) {
    // Every change to `registration` runs on the main looper, so publish, unpublish and invalidate
    // apply in the order they were posted.
    main.post {
      unregisterCurrent()
      val info = NsdServiceInfo().apply {
        this.serviceType = serviceType
        this.serviceName = serviceName
        this.port = port
      }
      // Guards against a second settle if the catch runs after a callback has already resolved.
      // Failure resolves "failed" instead of rejecting.
      val settled = AtomicBoolean(false)
      val listener = object : NsdManager.RegistrationListener {
        override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
          if (settled.compareAndSet(false, true)) promise.resolve("ok")
        }
        override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
          // Clear only if this listener is still current, because a later publish may already have
          // replaced it. The callback comes on NsdManager's thread, so the clear is posted.
          main.post { if (registration === this) registration = null }
          if (settled.compareAndSet(false, true)) promise.resolve("failed")
        }
        override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {}
        override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
      }
      try {
        // Assigned before registering so an early failure callback passes the identity check
        // above.
        registration = listener
        nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
      } catch (e: Exception) {
        registration = null
        if (settled.compareAndSet(false, true)) promise.resolve("failed")
      }
    }
  }

  @ReactMethod
  fun unpublish(promise: Promise) {
    main.post {
      unregisterCurrent()
      promise.resolve(null)
    }
  }

  /** Unregisters whatever is currently published, if anything. Main-thread only. */
  private fun unregisterCurrent() {
    registration?.let {
      // Cleared first, so a throwing unregister still leaves nothing recorded as published.
      registration = null
      try { nsd.unregisterService(it) } catch (_: Exception) {}
    }
  }

  @ReactMethod
  fun resolve(serviceType: String, serviceName: String, timeoutMs: Int, promise: Promise) {
    main.post {
      val settled = AtomicBoolean(false)
      // Only the first matching service is resolved; later matches are ignored.
      val resolving = AtomicBoolean(false)
      var discovery: NsdManager.DiscoveryListener? = null

      fun finish(result: Any?) {
        if (!settled.compareAndSet(false, true)) return
        // Posted, because finish can run on a listener thread while `discovery` is set on the main
        // looper.
        main.post { discovery?.let { try { nsd.stopServiceDiscovery(it) } catch (_: Exception) {} } }
        promise.resolve(result) // null = nothing resolved
      }

      val resolveListener = object : NsdManager.ResolveListener {
        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = finish(null)
        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
          // First site-local IPv4 address (API 34 multi-address, else the single legacy host).
          val addrs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            serviceInfo.hostAddresses
          } else {
            @Suppress("DEPRECATION") listOfNotNull(serviceInfo.host)
          }
          val ip = addrs.firstOrNull { it is Inet4Address && it.isSiteLocalAddress }?.hostAddress
          if (ip == null) { finish(null); return }
          finish(Arguments.createMap().apply {
            putString("address", ip)
            putInt("port", serviceInfo.port)
          })
        }
      }

      val listener = object : NsdManager.DiscoveryListener {
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
          discovery = null
          finish(null)
        }
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        override fun onDiscoveryStarted(serviceType: String) {}
        override fun onDiscoveryStopped(serviceType: String) {}
        override fun onServiceFound(serviceInfo: NsdServiceInfo) {
          val name = serviceInfo.serviceName
          // Also accepts a renamed instance such as "Till (2)", which NSD produces when names
          // conflict.
          if (name == serviceName || name.startsWith("$serviceName (")) {
            if (resolving.compareAndSet(false, true)) {
              try {
                nsd.resolveService(serviceInfo, resolveListener)
              } catch (e: Exception) {
                finish(null)
              }
            }
          }
        }
        override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
      }

      discovery = listener
      try {
        nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener)
      } catch (e: Exception) {
        discovery = null
        finish(null)
        // Already settled, so no timeout is scheduled.
        return@post
      }
      // If no peer is resolved in time, treat it as not found.
      main.postDelayed({ finish(null) }, timeoutMs.toLong())
    }
  }

  /**
   * Best-effort IPv4 from the active connection (WiFi or Ethernet), skipping loopback.
   * Resolves null if nothing appears.
   */
  @ReactMethod
  fun localIpv4(promise: Promise) {
    try {
      val cm = reactContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val active = cm.activeNetwork
      if (active == null) { promise.resolve(null); return }
      val caps = cm.getNetworkCapabilities(active)
      if (caps == null) { promise.resolve(null); return }
      // WiFi or Ethernet only
      if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
          !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
        promise.resolve(null); return
      }
      val lp = cm.getLinkProperties(active)
      // Returns the first non-loopback IPv4 address; IPv6 link addresses are skipped.
      val ip = lp?.linkAddresses
        ?.map { it.address }
        ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
      promise.resolve(ip?.hostAddress)
    } catch (e: Exception) {
      promise.resolve(null)
    }
  }

  override fun invalidate() {
    // Posted so unregistering stays on the main looper with the other registration changes.
    main.post { unregisterCurrent() }
    super.invalidate()
  }
}

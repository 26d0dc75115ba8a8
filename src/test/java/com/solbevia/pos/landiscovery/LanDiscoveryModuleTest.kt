/*
 * Tests LanDiscoveryModule on Robolectric's NsdManager and ConnectivityManager shadows. Discovery
 * and resolve listeners get no callbacks unless the test calls them. resolvePeer therefore finds
 * the module's listeners through the shadow and feeds them a found service and then a resolved
 * one. The main looper is idled after each step so results posted there reach the promise.
 * localIpv4 is driven by the capabilities and link addresses set on the active network.
 */
package com.solbevia.pos.landiscovery

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import com.facebook.react.bridge.ReadableMap
import com.solbevia.pos.MainApplication
import java.net.InetAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNsdManager
import stubs.JsHost
import stubs.JsPromise

/** Robolectric's NsdManager and ConnectivityManager shadows play the network. */
@RunWith(RobolectricTestRunner::class)
class LanDiscoveryModuleTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val lan = JsHost(app).modules()["LanDiscovery"] as LanDiscoveryModule
  private val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
  private val cm = app.getSystemService(ConnectivityManager::class.java)!!
  private val looper = shadowOf(Looper.getMainLooper())

  private fun call(block: (JsPromise) -> Unit) = JsPromise().also { block(it); looper.idle() }.await()

  private fun service(name: String) =
    NsdServiceInfo().apply {
      serviceName = name
      serviceType = "_pos._tcp"
    }

  /** Starts resolve("_pos._tcp", "Till", 2000); the peer found as [name] resolves to [addresses]. */
  private fun resolvePeer(name: String, vararg addresses: String): JsPromise {
    val p = JsPromise()
    lan.resolve("_pos._tcp", "Till", 2000, p.promise)
    looper.idle()
    // single() requires exactly one discovery listener for the type. In the renamed case, the
    // found name carries the suffix mDNS adds on a name clash, yet the peer still counts.
    nsd.getDiscoveryListeners("_pos._tcp")!!.single().onServiceFound(service(name))
    nsd.getResolveListeners(service(name))!!.single().onServiceResolved(
      service(name).apply {
        port = 5000
        hostAddresses = addresses.map { InetAddress.getByName(it) }
      }
    )
    looper.idle()
    return p.await()
  }

  @Test
  fun publishRegistersReplacesAndUnpublishes() {
    assertEquals("ok", call { lan.publish("_pos._tcp", "Till", 5000, it.promise) }.value)
    val till = nsd.getRegistrationListener(service("Till"))
    assertEquals(5000, nsd.getRegisteredServiceInfo(till)!!.port)

    assertEquals("ok", call { lan.publish("_pos._tcp", "Till B", 5001, it.promise) }.value)
    // Publishing again replaces the earlier registration, so the old name's listener is gone.
    assertNull(nsd.getRegistrationListener(service("Till")))
    assertNotNull(nsd.getRegistrationListener(service("Till B")))

    call { lan.unpublish(it.promise) }
    assertNull(nsd.getRegistrationListener(service("Till B")))
  }

  /** NsdManager refusing every registration. */
  @Implements(NsdManager::class)
  class RefusingNsdManager : ShadowNsdManager() {
    /**
     * Fails inside registerService before it returns, so the failure callback runs during publish
     * itself.
     */
    @Implementation
    override fun registerService(info: NsdServiceInfo, protocol: Int, listener: NsdManager.RegistrationListener) =
      listener.onRegistrationFailed(info, NsdManager.FAILURE_INTERNAL_ERROR)
  }

  @Test
  @Config(shadows = [RefusingNsdManager::class])
  fun publishResolvesFailedWhenRegistrationFails() {
    // A refused registration resolves with failed instead of rejecting.
    assertEquals("failed", call { lan.publish("_pos._tcp", "Till", 5000, it.promise) }.value)
  }

  @Test
  fun resolveGivesTheFirstSiteLocalIpv4OfARenamedPeer() {
    // The link-local IPv6 comes first and is passed over; the site-local IPv4 comes back with the
    // resolved port.
    val peer = resolvePeer("Till (2)", "fe80::1", "192.168.1.20").value as ReadableMap
    assertEquals("192.168.1.20" to 5000, peer.getString("address") to peer.getInt("port"))
    // Settling must also stop discovery, leaving no listener for the type.
    assertNull("discovery still running", nsd.getDiscoveryListeners("_pos._tcp"))
  }

  @Test
  fun resolveGivesNullForAPeerWithoutSiteLocalIpv4() {
    // A public IPv4 and an IPv6 give null, not a rejection.
    assertNull(resolvePeer("Till", "203.0.113.7", "2001:db8::1").value)
    assertNull("discovery still running", nsd.getDiscoveryListeners("_pos._tcp"))
  }

  @Test
  fun resolveGivesNullAfterTheTimeoutWithNoPeer() {
    val p = JsPromise()
    lan.resolve("_pos._tcp", "Till", 2000, p.promise)
    // Idling 1999 ms and then 1 ms pins the timeout at exactly 2000 ms: unsettled one millisecond
    // before, null at it.
    looper.idleFor(Duration.ofMillis(1999))
    assertEquals(false, p.isSettled)
    looper.idleFor(Duration.ofMillis(1))
    assertNull(p.await().value)
    assertNull("discovery still running", nsd.getDiscoveryListeners("_pos._tcp"))
  }

  private fun network(transport: Int) {
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(transport)
    // Both are set for whatever cm reports as the active network, which localIpv4 is expected to
    // read.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    shadowOf(cm).setLinkProperties(
      cm.activeNetwork,
      LinkProperties().apply {
        addLinkAddress(LinkAddress("fe80::2/64"))
        // One IPv6 and one IPv4 address, so the result must pick out the IPv4.
        addLinkAddress(LinkAddress("192.168.1.23/24"))
      },
    )
  }

  @Test
  fun localIpv4IsTheWifiOrEthernetAddressOnly() {
    network(NetworkCapabilities.TRANSPORT_WIFI)
    assertEquals("192.168.1.23", call { lan.localIpv4(it.promise) }.value)

    // The same addresses on cellular give null: only Wi-Fi or Ethernet counts.
    network(NetworkCapabilities.TRANSPORT_CELLULAR)
    assertNull(call { lan.localIpv4(it.promise) }.value)

    // With no active network info, the result is null as well.
    shadowOf(cm).setActiveNetworkInfo(null)
    assertNull(call { lan.localIpv4(it.promise) }.value)
  }
}

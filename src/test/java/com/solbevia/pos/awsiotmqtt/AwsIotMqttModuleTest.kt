/*
 * Drives AwsIotMqttModule against a real MQTT broker process, started once for the class and
 * shared by every test, and reads results from JsPromise outcomes and JsHost events. JUnit builds
 * a new instance for each test, so each test gets a new host and module. tearDown invalidates the
 * module so no connection outlives its test. The broker-loss test kills the shared broker and must
 * start another before it ends.
 */
package com.solbevia.pos.awsiotmqtt

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.solbevia.pos.MainApplication
import java.io.File
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.IotCoreStandIn
import stubs.JsHost
import stubs.JsPromise

/** The broker is the IoT Core stand-in, on localhost:443 with a CA that SSL_CERT_FILE trusts. */
@RunWith(RobolectricTestRunner::class)
class AwsIotMqttModuleTest {
  companion object {
    /**
     * With SSL_CERT_FILE unset, getenv gives null and File's constructor throws, failing the whole
     * class; the certificates sit in that file's folder.
     */
    private val certificates = File(System.getenv("SSL_CERT_FILE")).parentFile
    private var broker: Process? = null

    @JvmStatic @BeforeClass
    fun startBroker() {
      broker = IotCoreStandIn.start(certificates)
    }

    @JvmStatic @AfterClass
    fun stopBroker() {
      broker?.destroy()
      broker?.waitFor()
    }
  }

  private val host = JsHost(RuntimeEnvironment.getApplication() as MainApplication)
  private val mqtt = host.modules()["AwsIotMqtt"] as AwsIotMqttModule

  @After
  fun tearDown() = mqtt.invalidate()

  /**
   * Allows up to 15,000 ms per call, room for a TLS handshake with the broker process.
   */
  private fun call(block: (JsPromise) -> Unit) = JsPromise().also { block(it) }.await(15_000)

  private fun options(vararg extra: Pair<String, Any>) =
    JavaOnlyMap().apply {
      putString("endpoint", "localhost")
      // A fresh client id per connect: under MQTT the broker drops an existing connection when
      // another arrives with the same id, which would look like a lost connection.
      putString("clientId", "till-${System.nanoTime()}")
      putString("authorizerName", "my auth")
      putString("token", "a/b tok+en")
      // Extra values go in as strings, or as nested maps for anything else; any other type fails
      // the ReadableMap cast.
      for ((k, v) in extra) if (v is String) putString(k, v) else putMap(k, v as ReadableMap)
    }

  private fun connect() = assertEquals(null, call { mqtt.connect(options(), it.promise) }.code)

  private fun isConnected() = call { mqtt.isConnected(it.promise) }.value

  private fun count(event: String) = host.events.count { it.first == event }

  /** A stop that was asked for leaves the client disconnected and reports no lost connection. */
  private fun assertStoppedQuietly() {
    assertEquals(false, isConnected())
    // The half second lets a late onConnectionLost arrive before the count is checked.
    Thread.sleep(500)
    assertEquals(0, count("onConnectionLost"))
  }

  @Test
  fun connectResolvesOnConnackAndChecksItsParameters() {
    connect()
    assertEquals(1, host.awaitEvents("onConnected").size)
    assertEquals(true, isConnected())

    val will = JavaOnlyMap.of("topic", "pos/status", "message", "offline")
    assertEquals(null, call { mqtt.connect(options("will" to will), it.promise) }.code)
    assertEquals(true, isConnected())

    // Left pending: starting the next connect is expected to reject it with CONNECT_CANCELLED.
    val replaced = JsPromise().also { mqtt.connect(options(), it.promise) }
    connect()
    assertEquals("CONNECT_CANCELLED", replaced.await().code)

    val noToken = options().apply { remove("token") }
    assertEquals("PARAM_ERROR", call { mqtt.connect(noToken, it.promise) }.code)
  }

  @Test
  fun subscribeIsGrantedThenCachedAndNeedsAConnection() {
    assertEquals("NOT_CONNECTED", call { mqtt.subscribe("pos/t1", 1, it.promise) }.code)
    assertEquals("NOT_CONNECTED", call { mqtt.publish("pos/t1", "x", JavaOnlyMap(), it.promise) }.code)
    connect()
    val first = call { mqtt.subscribe("pos/t1", 1, it.promise) }.value as ReadableMap
    assertEquals(1 to false, first.getInt("grantedQos") to first.getBoolean("cached"))
    val again = call { mqtt.subscribe("pos/t1", 1, it.promise) }.value as ReadableMap
    assertEquals(1 to true, again.getInt("grantedQos") to again.getBoolean("cached"))

    val refused = call { mqtt.subscribe("denied/t1", 1, it.promise) }
    assertEquals(refused.message, "SUBSCRIBE_DENIED", refused.code)
  }

  @Test
  fun publishedMessagesArriveUntilUnsubscribed() {
    connect()
    call { mqtt.subscribe("pos/t1", 1, it.promise) }
    assertEquals(null, call { mqtt.publish("pos/t1", "hello", JavaOnlyMap.of("qos", 1), it.promise) }.code)
    val message = host.awaitEvents("onMessage").single() as ReadableMap
    assertEquals("pos/t1" to "hello", message.getString("topic") to message.getString("message"))

    assertEquals(null, call { mqtt.unsubscribe("pos/t1", it.promise) }.code)
    call { mqtt.publish("pos/t1", "again", JavaOnlyMap.of("qos", 1), it.promise) }
    // Waits a second for a second message but expects only the first, so nothing published after
    // unsubscribe may be delivered.
    assertEquals(1, host.awaitEvents("onMessage", count = 2, timeoutMs = 1000).size)
  }

  @Test
  fun disconnectResolvesWithoutConnectionLost() {
    connect()
    assertEquals(null, call { mqtt.disconnect(it.promise) }.code)
    assertStoppedQuietly()
  }

  @Test
  fun teardownStopsTheClient() {
    connect()
    mqtt.invalidate()
    assertStoppedQuietly()
  }

  @Test
  fun brokerGoingAwayIsReportedAndConnectThenFails() {
    connect()
    // Killed forcibly, so the connection drops without a clean close from the broker.
    broker!!.destroyForcibly().waitFor()
    try {
      assertEquals(1, host.awaitEvents("onConnectionLost").size)
      assertEquals(1, host.awaitEvents("onError").size)

      assertEquals("CONNECT_ERROR", call { mqtt.connect(options(), it.promise) }.code)
      assertEquals(2, host.awaitEvents("onError", count = 2).size)
    } finally {
      // In finally, so the next test has a broker even when an assertion here fails.
      broker = IotCoreStandIn.start(certificates)
    }
  }
}

/*
 * Tests HfpCallerIdModule on Robolectric's Bluetooth shadows, with one remote device named Phone
 * playing the phone and both Bluetooth permissions granted before each test. Broadcasts reach
 * receivers only when the main looper is idled, which broadcast() does after sending. On the
 * RFCOMM link, the shadow socket's outputStreamSink holds what the module writes and its
 * inputStreamFeeder takes what the phone sends. A test therefore reads AT commands from one and
 * writes replies into the other. Results come back as JsPromise outcomes and JsHost events.
 */
package com.solbevia.pos.hfpcallerid

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.solbevia.pos.MainApplication
import java.io.PipedInputStream
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import stubs.JsHost
import stubs.JsPromise

/** Robolectric's Bluetooth shadows play the adapter and the phone. */
@RunWith(RobolectricTestRunner::class)
class HfpCallerIdModuleTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val host = JsHost(app)
  private val hfp = host.modules()["HfpCallerId"] as HfpCallerIdModule
  private val adapter = BluetoothAdapter.getDefaultAdapter()
  private val phone = adapter.getRemoteDevice("00:11:22:33:44:55")

  @Before
  fun grant() {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    shadowOf(phone).setName("Phone")
  }

  private fun call(block: (JsPromise) -> Unit) = JsPromise().also { block(it) }.await()

  private fun broadcast(intent: Intent) {
    app.sendBroadcast(intent)
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun bondChange(state: Int, previous: Int) =
    broadcast(
      Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, phone)
        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
        .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
    )

  /** Reads [text]'s length from what the module wrote to the phone, once it is all there. */
  private fun PipedInputStream.expect(text: String) {
    val end = System.currentTimeMillis() + 5000
    // Polls every 10 ms for up to 5 s until the whole text is buffered, then reads that many
    // bytes; after a timeout, the short read leaves zeros and the comparison fails.
    while (available() < text.length && System.currentTimeMillis() < end) Thread.sleep(10)
    assertEquals(text, String(ByteArray(text.length).also { read(it) }))
  }

  @Test
  fun getBondedDevicesListsNameAndAddress() {
    val nameless = adapter.getRemoteDevice("66:77:88:99:AA:BB")
    // One bonded device has a name and one has none, which is listed with an empty name; comparing
    // sets makes the order irrelevant.
    shadowOf(adapter).setBondedDevices(setOf(phone, nameless))
    val list = call { hfp.getBondedDevices(it.promise) }.value as ReadableArray
    assertEquals(
      setOf(
        mapOf("name" to "Phone", "address" to "00:11:22:33:44:55"),
        mapOf("name" to "", "address" to "66:77:88:99:AA:BB"),
      ),
      (0 until list.size()).map { list.getMap(it)!!.toHashMap() }.toSet(),
    )
  }

  @Test
  fun discoveryEmitsFoundDevicesUntilCancelled() {
    shadowOf(phone).setBondState(BluetoothDevice.BOND_BONDED)
    // The phone is bonded first, so its found event is expected to say bonded true.
    assertEquals(true, call { hfp.startDiscovery(it.promise) }.value)
    val found = Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone)
    broadcast(found)
    broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
    assertEquals(
      listOf(mapOf("name" to "Phone", "address" to "00:11:22:33:44:55", "bonded" to true)),
      host.awaitEvents("HfpDeviceFound").map { (it as ReadableMap).toHashMap() },
    )
    assertEquals(1, host.awaitEvents("HfpDiscoveryFinished").size)

    call { hfp.cancelDiscovery(it.promise) }
    // After cancelDiscovery, the same ACTION_FOUND must add no second event.
    broadcast(found)
    assertEquals(1, host.events.count { it.first == "HfpDeviceFound" })
  }

  @Test
  fun pairDeviceSettlesOnTheBondOutcome() {
    // Robolectric's createBond returns false until setCreatedBond(true), so this first attempt
    // rejects at once.
    assertEquals("BOND_START_FAILED", call { hfp.pairDevice(phone.address, it.promise) }.code)

    shadowOf(phone).setCreatedBond(true)
    // Left pending: a second pairDevice for the phone is expected to reject it with BOND_FAILED.
    val superseded = JsPromise().also { hfp.pairDevice(phone.address, it.promise) }
    shadowOf(phone).setBondState(BluetoothDevice.BOND_BONDING)
    val bonded = JsPromise().also { hfp.pairDevice(phone.address, it.promise) }
    assertEquals("BOND_FAILED", superseded.await().code)
    bondChange(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE)
    // Entering BONDING settles nothing; only the step to BONDED resolves true.
    assertTrue(!bonded.isSettled)
    bondChange(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING)
    assertEquals(true, bonded.await().value)

    shadowOf(phone).setBondState(BluetoothDevice.BOND_NONE)
    val failed = JsPromise().also { hfp.pairDevice(phone.address, it.promise) }
    bondChange(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE)
    bondChange(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING)
    assertEquals("BOND_FAILED", failed.await().code)

    shadowOf(phone).setBondState(BluetoothDevice.BOND_BONDED)
    assertEquals(true, call { hfp.pairDevice(phone.address, it.promise) }.value)
  }

  @Test
  fun openBluetoothSettingsStartsTheSettingsScreenAsANewTask() {
    assertEquals(true, call { hfp.openBluetoothSettings(it.promise) }.value)
    val started = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started.action)
    // NEW_TASK is required when an activity is started from a context that is not an activity.
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun connectHandshakesReportsCallerAndLinkLoss() {
    assertEquals(true, call { hfp.connect(phone.address, it.promise) }.value)
    // Asking the phone again for HFP_UUID returns the socket the module connected, giving the test
    // both of its streams.
    val socket = shadowOf(phone.createRfcommSocketToServiceRecord(HFP_UUID))
    val fromModule = socket.outputStreamSink
    // The module must send these four commands in this order, each ending CR LF, before the phone
    // replies at all.
    fromModule.expect("AT+BRSF=0\r\nAT+CIND=?\r\nAT+CIND?\r\nAT+CMER=3,0,0,1\r\n")

    socket.inputStreamFeeder.write("OK\r\n+CIEV: 3,1\r\n".toByteArray())
    fromModule.expect("AT+CLCC\r\n")
    // The phone's last line comes from a thread that then ends: its end of the link is gone.
    thread {
      // Once the writing thread has ended and the buffer is drained, PipedInputStream's read
      // throws, which the module is expected to report as HfpDisconnected.
      socket.inputStreamFeeder.write("+CLCC: 1,1,4,0,0,\"+390000000000\",145,\"Anna Bianchi\"\r\n".toByteArray())
    }.join()

    // The +CLCC line is expected to give the number, the quoted name and the direction incoming.
    assertEquals(
      mapOf("number" to "+390000000000", "name" to "Anna Bianchi", "direction" to "incoming"),
      (host.awaitEvents("HfpCallerInfo").single() as ReadableMap).toHashMap(),
    )
    assertEquals(1, host.awaitEvents("HfpDisconnected").size)
    val data = host.events.filter { it.first == "HfpData" }.map { it.second }
    // Each received line is echoed as HfpData, plus a marker once the handshake completes.
    assertTrue(data.toString(), data.containsAll(listOf("OK", "+CIEV: 3,1", "[HFP handshake completata]")))
    assertTrue(data.toString(), data.any { it.toString().startsWith("+CLCC: 1,1,4") })
  }

  @Test
  fun writeSendsTextAsItIsAndDisconnectIsSilent() {
    call { hfp.connect(phone.address, it.promise) }
    val socket = shadowOf(phone.createRfcommSocketToServiceRecord(HFP_UUID))
    socket.outputStreamSink.expect("AT+BRSF=0\r\nAT+CIND=?\r\nAT+CIND?\r\nAT+CMER=3,0,0,1\r\n")
    assertEquals(true, call { hfp.write("ATA\r", it.promise) }.value)
    socket.outputStreamSink.expect("ATA\r")

    assertEquals(true, call { hfp.disconnect(it.promise) }.value)
    // Waits 1.5 s so that a late HfpDisconnected would have come; a disconnect that JS asked for
    // must emit none.
    Thread.sleep(1500)
    assertEquals(emptyList<Any?>(), host.events.filter { it.first == "HfpDisconnected" })
  }

  @Test
  fun reconnectAndTeardownCloseTheOldLinkSilently() {
    call { hfp.connect(phone.address, it.promise) }
    val first = phone.createRfcommSocketToServiceRecord(HFP_UUID)
    // Robolectric hands out one socket until reset; a phone gives each connection its own.
    ShadowBluetoothDevice.reset()
    // Holding the first link's stream keeps its reader from ending until the new link is up.
    synchronized(first.inputStream) {
      assertEquals(true, call { hfp.connect(phone.address, it.promise) }.value)
    }
    val second = phone.createRfcommSocketToServiceRecord(HFP_UUID)
    // The second connect is expected to close the first socket.
    assertFalse(first.isConnected)

    hfp.invalidate()
    assertFalse(second.isConnected)
    // Neither the replaced link nor the one invalidate closed may emit HfpDisconnected, checked
    // over a second.
    assertEquals(0, host.awaitEvents("HfpDisconnected", timeoutMs = 1000).size)
  }
}

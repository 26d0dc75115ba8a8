/*
 * Tests CustomSerialModule against a real pseudo-terminal pair from socat: the module opens the
 * port link, and the test plays the device through the other link. Each test has its own temp
 * directory, socat process and module. tearDown invalidates the module before stopping socat and
 * deleting the directory. Bytes cross as unsigned 0 to 255 values both ways.
 */
package com.solbevia.pos.customserial

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableArray
import com.solbevia.pos.MainApplication
import java.io.DataInputStream
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.JsHost
import stubs.JsPromise

/** The device is the far end of a pseudo-terminal pair that socat makes. */
@RunWith(RobolectricTestRunner::class)
class CustomSerialModuleTest {
  private val dir = Files.createTempDirectory("serial").toFile()
  private val port = File(dir, "port")
  private val device = File(dir, "device")
  private lateinit var socat: Process
  private lateinit var serial: CustomSerialModule

  @Before
  fun setUp() {
    // raw and echo=0 keep the terminal from changing bytes or sending them back.
    socat = ProcessBuilder("socat", "pty,raw,echo=0,link=$port", "pty,raw,echo=0,link=$device").start()
    val end = System.currentTimeMillis() + 5000
    // socat makes the links after it starts, so this polls every 20 ms for up to 5 s.
    while (!(port.exists() && device.exists()) && System.currentTimeMillis() < end) Thread.sleep(20)
    serial = JsHost(RuntimeEnvironment.getApplication() as MainApplication).modules()["CustomSerial"]
      as CustomSerialModule
  }

  @After
  fun tearDown() {
    serial.invalidate()
    socat.destroy()
    socat.waitFor()
    dir.deleteRecursively()
  }

  private fun call(block: (JsPromise) -> Unit) = JsPromise().also { block(it) }.await()

  private fun ReadableArray.ints() = (0 until size()).map { getInt(it) }

  @Test
  fun writeReachesTheDevice() {
    assertEquals(null, call { serial.open(port.path, 9600, it.promise) }.code)
    // The reader starts before the write, and readFully blocks until all three bytes have come;
    // get gives up after 5 s.
    val received = CompletableFuture.supplyAsync { ByteArray(3).also { b -> DataInputStream(device.inputStream()).use { it.readFully(b) } } }
    assertEquals(null, call { serial.write(JavaOnlyArray.of(0x1B, 0x40, 0xFF), it.promise) }.code)
    // Masking with 0xFF undoes Java's signed bytes, so the byte read as -1 compares as 255.
    assertEquals(listOf(0x1B, 0x40, 0xFF), received.get(5, TimeUnit.SECONDS).map { it.toInt() and 0xFF })
  }

  @Test
  fun readGivesTheDevicesBytesAsZeroTo255() {
    call { serial.open(port.path, 115200, it.promise) }
    // 0x80 and 0xFF are -128 and -1 as Kotlin bytes and must come back as 128 and 255.
    device.outputStream().use { it.write(byteArrayOf(0x00, 0x7F, 0x80.toByte(), 0xFF.toByte())) }
    val read = call { serial.read(2000, it.promise) }.value as ReadableArray
    assertEquals(listOf(0, 127, 128, 255), read.ints())
  }

  @Test
  fun readWithNothingSentResolvesEmptyAfterTheTimeout() {
    call { serial.open(port.path, 9600, it.promise) }
    val start = System.nanoTime()
    val read = call { serial.read(300, it.promise) }.value as ReadableArray
    assertEquals(emptyList<Int>(), read.ints())
    // Checks that the read waited the full timeout rather than ending early with nothing.
    assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(300))
  }

  @Test
  fun openOfAMissingPathRejectsWithItsErrno() {
    val p = call { serial.open(File(dir, "missing").path, 9600, it.promise) }
    assertEquals("serial_open_failed", p.code)
    assertTrue(p.message!!, p.message!!.contains("errno 2"))
  }

  @Test
  fun writeAndReadAfterCloseReject() {
    call { serial.open(port.path, 9600, it.promise) }
    call { serial.close(it.promise) }
    // After close, write and read reject with different codes: one for not open, one for a failed
    // read.
    assertEquals("serial_not_open", call { serial.write(JavaOnlyArray.of(1), it.promise) }.code)
    assertEquals("serial_read_failed", call { serial.read(100, it.promise) }.code)
  }
}

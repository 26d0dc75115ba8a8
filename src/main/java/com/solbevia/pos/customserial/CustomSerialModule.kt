/*
 * Bridges JS calls to the JNI serial functions, keeping at most one open port as a descriptor in
 * fd, where -1 means closed. Every JS method hands its work to run, which queues it on one worker
 * thread. So open, write, read and close execute one at a time in call order, off the JS thread.
 * Each task settles its own promise, and run rejects only on a throw or a failed enqueue.
 * invalidate closes the port on that same thread before shutting it down.
 */
package com.solbevia.pos.customserial

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serial port access for JS.
 *
 * Each method runs the blocking JNI call off the JS thread on a dedicated
 * single-thread executor and settles the promise there. One open port at a
 * time, closed explicitly by JS or on `invalidate()`.
 */
class CustomSerialModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "CustomSerial"

    /**
     * Only worker tasks read or write fd, so the single thread keeps its updates in order.
     */
    private var fd: Int = -1
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    /** Run [block] on the worker, rejecting [promise] with `serial_failed` on any
     * throw, so a native exception can't crash the app. */
    private fun run(promise: Promise, block: () -> Unit) {
        try {
            // After shutdown, execute throws RejectedExecutionException, and the outer catch turns
            // that into a rejection.
            worker.execute {
                try {
                    block()
                } catch (e: Throwable) {
                    promise.reject("serial_failed", e.message ?: e.javaClass.name, e)
                }
            }
        } catch (e: Throwable) {
            promise.reject("serial_failed", e.message ?: e.javaClass.name, e)
        }
    }

    @ReactMethod
    fun open(path: String, baud: Int, promise: Promise) {
        run(promise) {
            // Reopening first closes the current port, so only one descriptor stays open.
            if (fd >= 0) SerialNative.nativeClose(fd)
            val result = SerialNative.nativeOpen(path, baud)
            if (result < 0) {
                fd = -1
                // nativeOpen returns a negative errno, so a result of -13 is reported as errno 13.
                promise.reject("serial_open_failed", "open $path failed (errno ${-result})")
                return@run
            }
            fd = result
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun write(data: ReadableArray, promise: Promise) {
        run(promise) {
            val currentFd = fd
            if (currentFd < 0) {
                promise.reject("serial_not_open", "serial port not open")
                return@run
            }
            // toByte keeps only the low eight bits, so 255 becomes -1 and 256 becomes 0.
            val bytes = ByteArray(data.size()) { i -> data.getInt(i).toByte() }
            val result = SerialNative.nativeWrite(currentFd, bytes)
            if (result < 0) {
                promise.reject("serial_write_failed", "write failed (errno ${-result})")
                return@run
            }
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun read(timeoutMs: Int, promise: Promise) {
        run(promise) {
            val currentFd = fd
            val raw = if (currentFd < 0) null else SerialNative.nativeRead(currentFd, timeoutMs)
            if (raw == null) {
                promise.reject(
                    "serial_read_failed",
                    if (fd < 0) "serial port not open" else "read failed"
                )
                return@run
            }
            val out = Arguments.createArray()
            // The mask undoes the signed byte, turning -1 back into 255.
            for (b in raw) out.pushInt(b.toInt() and 0xFF)
            promise.resolve(out)
        }
    }

    @ReactMethod
    fun close(promise: Promise) {
        run(promise) {
            if (fd >= 0) SerialNative.nativeClose(fd)
            fd = -1
            promise.resolve(null)
        }
    }

    override fun invalidate() {
        // This task is queued before shutdown, so the close still runs after any work already
        // pending on the worker.
        worker.execute {
            if (fd >= 0) SerialNative.nativeClose(fd)
            fd = -1
        }
        worker.shutdown()
        super.invalidate()
    }
}

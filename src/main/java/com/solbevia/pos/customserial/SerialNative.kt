package com.solbevia.pos.customserial

/**
 * JNI bridge to the native serial library (libcustom_serial.so).
 */
object SerialNative {
    /**
     * The native library is loaded on first access to SerialNative, before any external call runs.
     */
    init { System.loadLibrary("custom_serial") }

    /** Open [path] at [baud] bps. Returns the FD or a negative errno. */
    @JvmStatic external fun nativeOpen(path: String, baud: Int): Int

    /** Write [data] to the port. Returns a negative errno on failure. */
    @JvmStatic external fun nativeWrite(fd: Int, data: ByteArray): Int

    /** Read from the port, waiting up to [timeoutMs]; null on failure. */
    @JvmStatic external fun nativeRead(fd: Int, timeoutMs: Int): ByteArray?

    /** Close the FD. */
    @JvmStatic external fun nativeClose(fd: Int)
}

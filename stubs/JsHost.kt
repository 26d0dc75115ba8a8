// Stand-in for React Native's JavaScript side, which does not run on a desktop JVM. The tests and
// the example use it to play the host: a React context over the Robolectric application that
// records the events the modules emit, a promise that records how it settled, and Arguments'
// maps and arrays answered with React Native's Java-only ones (its native maps need libreactnative).
package stubs

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.solbevia.pos.MainApplication
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The React context the modules run on; every event sent to JavaScript lands in [events]. */
class JsHost(val app: MainApplication) : BridgeReactContext(app) {
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()

  private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) {
      events += eventName to data
    }
  }

  /**
   * Every interface asked for gets the same event recorder, unlike React Native, which returns a
   * proxy of the requested JavaScript module.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = emitter as T

  override fun hasActiveReactInstance(): Boolean = true

  /**
   * Runs the task at once on the calling thread, whereas React Native posts it to the JavaScript
   * queue thread.
   */
  override fun runOnJSQueueThread(runnable: Runnable): Boolean {
    runnable.run()
    return true
  }

  /** What React Native does with the app's package list: every module, by its JavaScript name. */
  fun modules(): Map<String, NativeModule> =
    app.packages
      // The core package's modules are React Native's own, made on demand by name and natively.
      .filterNot { it is BaseReactPackage }
      .flatMap { it.createNativeModules(this) }
      .associateBy { it.name }

  /** Data of the events named [name], in order, waiting up to [timeoutMs] for [count] of them. */
  fun awaitEvents(name: String, count: Int = 1, timeoutMs: Long = 5000): List<Any?> {
    val end = System.currentTimeMillis() + timeoutMs
    while (events.count { it.first == name } < count && System.currentTimeMillis() < end) {
      Thread.sleep(20)
    }
    return events.filter { it.first == name }.map { it.second }
  }
}

/** A promise as JavaScript would hold it: [await] returns once it settles. */
class JsPromise {
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  val promise: Promise =
    Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, m, args ->
      if (settled.count > 0L) {
        val a = args.orEmpty()
        if (m.name == "resolve") {
          value = a[0]
        } else {
          val strings = a.filterIsInstance<String>()
          code = if (a[0] is String) strings[0] else "EUNSPECIFIED"
          message = strings.getOrNull(if (a[0] is String) 1 else 0)
            ?: a.filterIsInstance<Throwable>().firstOrNull()?.message
        }
        settled.countDown()
      }
      null
    } as Promise

  fun await(timeoutMs: Long = 5000): JsPromise {
    check(settled.await(timeoutMs, TimeUnit.MILLISECONDS)) { "promise never settled" }
    return this
  }

  val isSettled: Boolean get() = settled.count == 0L
}

/** Arguments' maps and arrays as React Native's Java-only ones, on every thread. */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    /**
     * Returns a Java-only map, where React Native's Arguments returns a native map that needs
     * libreactnative.
     */
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
  }
}

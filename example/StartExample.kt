// The start: plays React Native's part on Robolectric's Android. It takes MainApplication's package
// list, creates every module from it on the host stand-in, calls one harmless method of each and
// prints what JavaScript would receive. Run it with the README's start command.
package example

import com.facebook.react.bridge.Promise
import com.solbevia.pos.MainApplication
import com.solbevia.pos.awsiotmqtt.AwsIotMqttModule
import com.solbevia.pos.customerdisplay.CustomerDisplayModule
import com.solbevia.pos.customserial.CustomSerialModule
import com.solbevia.pos.hfpcallerid.HfpCallerIdModule
import com.solbevia.pos.landiscovery.LanDiscoveryModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.JsHost
import stubs.JsPromise

@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    // The cast holds only when the Application Robolectric created is a MainApplication, and
    // otherwise throws ClassCastException before any module exists.
    val modules = JsHost(RuntimeEnvironment.getApplication() as MainApplication).modules()
    println("Modules: ${modules.keys}")
    // A name that is not in the map gives null, and the cast then throws, ending the run before
    // the later calls.
    show("AwsIotMqtt.isConnected()") { (modules["AwsIotMqtt"] as AwsIotMqttModule).isConnected(it) }
    show("CustomSerial.close()") { (modules["CustomSerial"] as CustomSerialModule).close(it) }
    show("HfpCallerId.getBondedDevices()") { (modules["HfpCallerId"] as HfpCallerIdModule).getBondedDevices(it) }
    show("LanDiscovery.localIpv4()") { (modules["LanDiscovery"] as LanDiscoveryModule).localIpv4(it) }
    show("CustomerDisplay.isAvailable()") { (modules["CustomerDisplay"] as CustomerDisplayModule).isAvailable(it) }
  }

  /**
   * Each call gets its own JsPromise and is awaited before printing, so every line shows a settled
   * outcome: a null code counts as resolved with its value, and any code as a rejection with that
   * code and message.
   */
  private fun show(call: String, block: (Promise) -> Unit) {
    val p = JsPromise()
    block(p.promise)
    p.await()
    println("$call -> " + if (p.code == null) "resolved ${p.value}" else "rejected ${p.code}: ${p.message}")
  }
}

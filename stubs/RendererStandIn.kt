// Stand-in for React Native's renderer, whose native libraries have no desktop build: a ReactHost
// that only creates surfaces, each a plain view that knows its module name and whether it runs.
// RendererStandInApp puts it in place of MainApplication's reactHost, for the CustomerDisplay tests.
package stubs

import android.content.Context
import android.widget.FrameLayout
import com.facebook.react.ReactHost
import com.facebook.react.interfaces.TaskInterface
import com.facebook.react.interfaces.fabric.ReactSurface
import com.facebook.react.runtime.internal.bolts.Task
import com.solbevia.pos.MainApplication
import java.lang.reflect.Proxy

class StandInSurface(override val context: Context, override val moduleName: String) : ReactSurface {
  /**
   * Every surface has ID 1, while React Native gives each surface its own ID.
   */
  override val surfaceID: Int = 1
  override val view: FrameLayout = FrameLayout(context)
  override var isRunning: Boolean = false

  override fun prerender(): TaskInterface<Void> = Task.forResult<Void>(null)

  override fun start(): TaskInterface<Void> = Task.forResult<Void>(null).also { isRunning = true }

  override fun stop(): TaskInterface<Void> = Task.forResult<Void>(null).also { isRunning = false }

  override fun clear() {}

  override fun detach() {}
}

/** MainApplication whose reactHost is the renderer stand-in; [surfaces] lists what it created. */
class RendererStandInApp : MainApplication() {
  val surfaces = mutableListOf<StandInSurface>()

  override val reactHost: ReactHost =
    Proxy.newProxyInstance(ReactHost::class.java.classLoader, arrayOf(ReactHost::class.java)) { _, m, args ->
      check(m.name == "createSurface") { "the renderer stand-in does not play ReactHost.${m.name}" }
      StandInSurface(args[0] as Context, args[1] as String).also { surfaces += it }
    } as ReactHost
}

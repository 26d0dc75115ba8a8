/*
 * Tests CustomerDisplayModule with Robolectric's DisplayManager shadow and RendererStandInApp,
 * whose surfaces list records each surface created. Robolectric runs main-looper tasks only when a
 * test idles the looper, so each step that should show or hide something is followed by
 * looper.idle(). shown() checks that the newest dialog is a showing Presentation on the expected
 * display, and that its window holds the newest running surface.
 */
package com.solbevia.pos.customerdisplay

import android.app.Activity
import android.app.Presentation
import android.os.Build
import android.os.Looper
import android.view.Display
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.util.ReflectionHelpers
import stubs.JsHost
import stubs.JsPromise
import stubs.RendererStandInApp

/** Robolectric's DisplayManager plays the second screen; the renderer is the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RendererStandInApp::class)
class CustomerDisplayModuleTest {
  private val app = RuntimeEnvironment.getApplication() as RendererStandInApp
  private val host = JsHost(app)
  private val customerDisplay = host.modules()["CustomerDisplay"] as CustomerDisplayModule
  private val looper = shadowOf(Looper.getMainLooper())

  private fun isAvailable() = JsPromise().also { customerDisplay.isAvailable(it.promise) }.await().value

  /**
   * The qualifiers give the display's size; the returned id is what shown() compares against.
   */
  private fun addSecondScreen() = ShadowDisplayManager.addDisplay("w800dp-h480dp", Display.TYPE_EXTERNAL)

  /** The showing presentation, with the surface it holds. */
  private fun shown(displayId: Int): Presentation {
    val presentation = ShadowDialog.getLatestDialog() as Presentation
    assertTrue(presentation.isShowing)
    assertEquals(displayId, presentation.display.displayId)
    val surface = app.surfaces.last()
    assertEquals("CustomerDisplay", surface.moduleName)
    assertTrue(surface.isRunning)
    assertSame(presentation.window!!.decorView.rootView, surface.view.rootView)
    return presentation
  }

  @Test
  fun isAvailableOnlyWithASecondDisplay() {
    assertEquals(false, isAvailable())
    addSecondScreen()
    assertEquals(true, isAvailable())
  }

  @Test
  fun startShowsTheSurfaceOnTheSecondDisplayAndFollowsIt() {
    val first = addSecondScreen()
    customerDisplay.start()
    looper.idle()
    val presentation = shown(first)

    customerDisplay.start()
    looper.idle()
    // Starting again while showing is expected to keep a single surface.
    assertEquals(1, app.surfaces.size)

    // Removing the display dismisses the presentation and stops its surface; a new display then
    // brings a second surface without another start.
    ShadowDisplayManager.removeDisplay(first)
    looper.idle()
    assertFalse(presentation.isShowing)
    assertFalse(app.surfaces.single().isRunning)

    val second = addSecondScreen()
    looper.idle()
    assertEquals(2, app.surfaces.size)
    shown(second).dismiss()
    looper.idle()

    // After a dismiss, a host resume, even with a null activity, rebuilds the presentation on the
    // remaining display, making a third surface.
    host.onHostResume(null)
    looper.idle()
    assertEquals(3, app.surfaces.size)
    shown(second)
  }

  @Test
  fun belowApi30WithoutOverlayThePresentationGoesWithItsActivity() {
    // A device on API 29, with no overlay permission: the presentation is built on the activity.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
    val second = addSecondScreen()
    customerDisplay.start()
    looper.idle()
    // With API 29, no overlay permission and no activity yet, nothing is shown.
    assertEquals(0, app.surfaces.size)
    val activity = Robolectric.buildActivity(Activity::class.java).setup()
    host.onHostResume(activity.get())
    looper.idle()
    val presentation = shown(second)

    // Destroying the host activity takes its presentation with it; the next resumed activity gets
    // a new one and a second surface.
    host.onHostDestroy()
    activity.destroy()
    assertFalse(presentation.isShowing)

    host.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
    looper.idle()
    assertEquals(2, app.surfaces.size)
    shown(second)
  }
}

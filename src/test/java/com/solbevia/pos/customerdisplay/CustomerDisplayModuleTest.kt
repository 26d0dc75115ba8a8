package com.solbevia.pos.customerdisplay

import android.app.Presentation
import android.os.Looper
import android.view.Display
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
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
    assertEquals(1, app.surfaces.size)

    ShadowDisplayManager.removeDisplay(first)
    looper.idle()
    assertFalse(presentation.isShowing)
    assertFalse(app.surfaces.single().isRunning)

    val second = addSecondScreen()
    looper.idle()
    assertEquals(2, app.surfaces.size)
    shown(second).dismiss()
    looper.idle()

    host.onHostResume(null)
    looper.idle()
    assertEquals(3, app.surfaces.size)
    shown(second)
  }
}

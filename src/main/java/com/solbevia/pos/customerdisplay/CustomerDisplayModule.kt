package com.solbevia.pos.customerdisplay

import android.app.Presentation
import android.content.Context
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Display
import android.view.WindowManager
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.interfaces.fabric.ReactSurface

/**
 * Mostra il display cliente sul primo display di presentazione secondario
 * (displayId != 0). Una `Presentation` ospita una seconda ReactSurface con
 * il component `CustomerDisplay`; un `DisplayManager.DisplayListener`
 * gestisce il collegamento e lo scollegamento dei display a runtime.
 * Best-effort: se il display cliente non può essere mostrato l'errore
 * viene solo loggato.
 */
class CustomerDisplayModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx), LifecycleEventListener {

  override fun getName(): String = COMPONENT

  private val displayManager = ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
  private val main = Handler(Looper.getMainLooper())

  private var presentation: Presentation? = null
  private var surface: ReactSurface? = null

  /**
   * Callbacks are delivered on the main handler, and posting again moves the work to a later
   * main-loop turn. dismiss() runs for any removed displayId, and showing again needs a later add,
   * start or resume.
   */
  private val listener = object : DisplayManager.DisplayListener {
    override fun onDisplayAdded(displayId: Int) {
      main.post { ensureShown() }
    }

    override fun onDisplayRemoved(displayId: Int) {
      main.post { dismiss() }
    }

    override fun onDisplayChanged(displayId: Int) {}
  }

  // JS calls `start()`; we also re-attempt on `onHostResume`. Registration
  // is guarded so repeated `start()` calls don't add a second listener.
  private var started = false
  // Il warning su SYSTEM_ALERT_WINDOW mancante viene loggato una sola volta.
  private var overlayWarned = false

  @ReactMethod
  fun start() {
    // Everything runs on the main thread, so started, presentation and surface are only touched
    // there and need no locking.
    main.post {
      if (!started) {
        started = true
        displayManager.registerDisplayListener(listener, main)
        ctx.addLifecycleEventListener(this)
      }
      ensureShown()
    }
  }

  @ReactMethod
  fun isAvailable(promise: Promise) {
    promise.resolve(secondaryDisplay() != null)
  }

  override fun onHostResume() {
    ensureShown()
  }

  override fun onHostPause() {}

  /**
   * Below API 30 without the overlay permission the presentation is built on the activity, so it is
   * dismissed with it; onHostResume shows it again on the next one.
   */
  override fun onHostDestroy() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !Settings.canDrawOverlays(ctx)) dismiss()
  }

  /**
   * The dismiss is posted so that it also runs on the main thread, like every other presentation
   * change.
   */
  override fun invalidate() {
    super.invalidate()
    displayManager.unregisterDisplayListener(listener)
    ctx.removeLifecycleEventListener(this)
    main.post { dismiss() }
  }

  /**
   * Returns null when no presentation display other than the default exists, and isAvailable then
   * resolves false.
   */
  private fun secondaryDisplay(): Display? =
    displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
      .firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }

  private fun ensureShown() {
    // This early return makes repeated start, resume and display-added calls idempotent, so they
    // never stack a second presentation.
    if (presentation != null) return
    val display = secondaryDisplay() ?: return
    val isApi30 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    // This is always false on API 30 and above, so the overlay window type is only ever set below
    // API 30.
    val hasOverlay = !isApi30 && Settings.canDrawOverlays(ctx)
    // Sotto API 30 e senza permesso overlay si usa l'activity come base del
    // Presentation: il display cliente vive solo in primo piano.
    val baseContext: Context =
      if (isApi30 || hasOverlay) ctx.applicationContext
      else reactApplicationContext.currentActivity ?: return
    // The warning is logged once per module instance, not once per attempt.
    if (!isApi30 && !hasOverlay && !overlayWarned) {
      overlayWarned = true
      Log.w(TAG, "SYSTEM_ALERT_WINDOW assente: il display cliente vive solo in primo piano")
    }
    val reactHost = (ctx.applicationContext as ReactApplication).reactHost ?: return
    var createdSurface: ReactSurface? = null
    try {
      val pres = Presentation(baseContext, display)
      // Con il permesso overlay la finestra diventa TYPE_APPLICATION_OVERLAY.
      if (hasOverlay) {
        pres.window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
      }
      // La surface usa il context del Presentation con la densità del
      // display principale.
      val presCtx = withMainDensity(pres.context)
      createdSurface = reactHost.createSurface(
        presCtx,
        COMPONENT,
        Bundle()
      )
      val view = createdSurface.view ?: return
      pres.setContentView(view)
      // The fields are cleared only if they still refer to this presentation, so a late dismiss
      // cannot wipe a newer one.
      pres.setOnDismissListener {
        createdSurface?.stop()
        if (presentation === pres) {
          presentation = null
          surface = null
        }
      }
      // presentation and surface are assigned only after show() succeeds, so a throw leaves them
      // null and a later call retries.
      createdSurface.start()
      pres.show()
      presentation = pres
      surface = createdSurface
    } catch (e: RuntimeException) {
      Log.w(TAG, "display cliente non mostrato: ${e.message}")
      // Se la surface è stata creata prima dell'eccezione, la fermiamo.
      createdSurface?.stop()
    }
  }

  // Configurazione del secondary con la densityDpi del display principale.
  private fun withMainDensity(presentationContext: Context): Context {
    // For example, with the main display at 240 and the secondary at 160, a 100dp view renders at
    // 150px on both screens.
    val mainDensityDpi = ctx.resources.configuration.densityDpi
    val mergedConfig = Configuration(presentationContext.resources.configuration).apply {
      densityDpi = mainDensityDpi
    }
    return ContextThemeWrapper(presentationContext, presentationContext.theme).apply {
      applyOverrideConfiguration(mergedConfig)
    }
  }

  /**
   * The dismiss listener stops the surface and clears the fields; with no presentation, this does
   * nothing.
   */
  private fun dismiss() {
    presentation?.dismiss()
  }

  companion object {
    private const val TAG = "CustomerDisplay"
    private const val COMPONENT = "CustomerDisplay"
  }
}

/*
 * A GLSurfaceView for stereo head-mounted rendering. It owns a CardboardController holding the
 * device parameters, head tracking, the UI overlay and the renderer adapter, and the getters and
 * setters here read or write that controller. Setters that affect drawing store the value on the
 * controller at once, then queue a small task object that applies it to the renderer adapter when
 * it runs. A renderer must come through one of the two nested interfaces; until one is set, GL
 * lifecycle calls and the shutdown wait are skipped and queued events run inline. onResume and
 * onPause start and stop sensor-driven head tracking, and touches go first to the settings button
 * overlay and otherwise may become a trigger callback.
 */
package cardboard;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import cardboard.filters.BiasEstimator;
import cardboard.sensors.HeadTracker;
import cardboard.sensors.SensorListener;
import cardboard.sensors.SensorProcessor;
import cardboard.sensors.SensorThread;
import cardboard.tracking.HeadTransform;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGLConfig;

public final class CardboardView extends GLSurfaceView {

  /**
   * Per-eye callbacks; setRenderer wraps them in a SingleEyeAdapter, so they are driven through
   * the same adapter as a StereoRenderer.
   */
  public interface SingleEyeRenderer {
    void onNewFrame(HeadTransform headTransform);

    void onDrawEye(Eye eye);

    void onFinishFrame(Viewport viewport);

    void onSurfaceChanged(int width, int height);

    void onSurfaceCreated(EGLConfig egl);

    void onRendererShutdown();
  }

  /**
   * Used directly as the adapter's renderer; onDrawFrame receives both eyes in one call, and
   * ShutdownTask calls onRendererShutdown only while the adapter is marked active.
   */
  public interface StereoRenderer {
    void onFinishFrame(Viewport viewport);

    void onDrawFrame(HeadTransform headTransform, Eye left, Eye right);

    void onSurfaceChanged(int width, int height);

    void onSurfaceCreated(EGLConfig egl);

    void onRendererShutdown();
  }

  /**
   * Created in the constructor and never reassigned by this class; every setter and queued task
   * reaches shared state through it.
   */
  public CardboardController controller;
  /**
   * Becomes true once a non-null renderer is given to setRenderer, and then gates GL pause and
   * resume, event queueing and the shutdown wait.
   */
  public boolean rendererSet;

  public CardboardView(Context context) {
    super(context);
    rendererSet = false;
    // The controller is built before GL setup and receives this view.
    controller = new CardboardController(context, this);
    // Requests an OpenGL ES 2.0 context.
    setEGLContextClientVersion(2);
    // Asks GLSurfaceView to keep the EGL context across pause so GL resources may survive to
    // resume; the device can still discard it.
    setPreserveEGLContextOnPause(true);
  }

  public HeadMountedDisplay getHeadMountedDisplay() {
    return controller.deviceParamsManager.hmd;
  }

  /**
   * Returns the object the display holds now; onResume may put a new ScreenParams on the display,
   * leaving an earlier returned reference stale.
   */
  public ScreenParams getScreenParams() {
    return controller.deviceParamsManager.hmd.screen;
  }

  public DeviceParams getCardboardDeviceParams() {
    return controller.getDeviceParams();
  }

  /**
   * A tap on the settings button opens the Cardboard configuration; any other tap may be
   * turned into a trigger event.
   */
  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    UiLayer uiLayer = controller.uiLayer;
    boolean handled = false;
    boolean uiHandled;
    // The labelled block leaves uiHandled true only when VR mode is on, the settings button is
    // enabled and a button press is in progress.
    handleUi: {
      if (uiLayer.vrModeEnabled) {
        boolean touchInButton;
        // The enabled check and the hit test run under the uiLayer lock, the same lock the
        // alignment marker and settings button setters take.
        synchronized (uiLayer) {
          if (!uiLayer.settingsButtonEnabled) {
            uiHandled = false;
            break handleUi;
          }
          touchInButton = uiLayer.settingsButtonRect.contains((int) event.getX(), (int) event.getY());
        }
        // A press only starts when the down lands inside the button. Once started, moves outside
        // still belong to the button.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && touchInButton) {
          uiLayer.pressed = true;
        }
        if (uiLayer.pressed) {
          if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // The configuration activity opens only if the finger lifts while still inside the
            // button; lifting elsewhere just ends the press.
            if (touchInButton) {
              Context context = uiLayer.context;
              PackageManager packageManager = context.getPackageManager();
              Intent intent = new Intent();
              intent.setAction("com.google.vrtoolkit.cardboard.CONFIGURE");
              intent.putExtra("VERSION", "0.5.4");
              // Resolves every activity for the configure action and keeps only those whose
              // package starts with the prefix below; for example two matches, one under that
              // prefix, give a single explicit intent.
              List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
              List<Intent> intents = new ArrayList<>();
              for (ResolveInfo info : resolveInfos) {
                String packageName = info.activityInfo.packageName;
                if (packageName.startsWith("com.google.")) {
                  Intent explicitIntent = new Intent(intent);
                  explicitIntent.setClassName(packageName, info.activityInfo.name);
                  intents.add(explicitIntent);
                }
              }
              // No kept match shows the install dialog, which needs the context to be an Activity;
              // one match is launched explicitly; several fall back to the implicit intent so the
              // system picks.
              if (intents.isEmpty()) {
                FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
                new UiUtils.InstallCardboardDialog().show(fragmentManager, "InstallCardboardDialog");
              } else if (intents.size() == 1) {
                UiUtils.launchIntent(context, intents.get(0));
              } else {
                UiUtils.launchIntent(context, intent);
              }
            }
            uiLayer.pressed = false;
          } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            uiLayer.pressed = false;
          }
          // DKGRAY while pressed with the finger inside the button, LTGRAY otherwise, including
          // right after UP or CANCEL has cleared the press.
          boolean highlighted = uiLayer.pressed && touchInButton;
          UiLayer.SettingsButton settingsButton = uiLayer.settingsButton;
          if (settingsButton != null) {
            int color = highlighted ? Color.DKGRAY : Color.LTGRAY;
            synchronized (settingsButton) {
              settingsButton.color = color;
            }
          }
          // While VR mode and the button stay enabled, each event of a press is consumed, so
          // neither the trigger nor the superclass sees it.
          uiHandled = true;
          break handleUi;
        }
      }
      uiHandled = false;
    }
    // Only ACTION_DOWN can fire the trigger, and only with a listener set and tap conversion on;
    // other unclaimed events fall through to GLSurfaceView.
    if (!uiHandled) {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        Runnable listener = controller.onCardboardTriggerListener;
        if (listener != null && controller.convertTapIntoTrigger) {
          listener.run();
          handled = true;
        }
      }
    } else {
      handled = true;
    }
    if (handled) {
      return true;
    }
    return super.onTouchEvent(event);
  }

  /**
   * GLSurfaceView lifecycle calls are only forwarded once a renderer has been set.
   */
  @Override
  public final void onPause() {
    HeadTracker headTracker = controller.headTracker;
    // Teardown runs only if tracking was started, so a repeated pause does nothing here.
    if (headTracker.tracking) {
      SensorProcessor processor = headTracker.sensorProvider;
      synchronized (processor.listeners) {
        // The tracker leaves the processor's listener list, under that list's lock, before the
        // sensors are stopped.
        processor.listeners.remove(headTracker);
      }
      SensorProcessor sensorProcessor = headTracker.sensorProvider;
      // Unregisters the sensor listener, quits the sensor looper and clears both, so the next
      // resume builds fresh ones.
      if (sensorProcessor.started) {
        sensorProcessor.sensorManager.unregisterListener(sensorProcessor.sensorEventListener);
        sensorProcessor.sensorEventListener = null;
        sensorProcessor.looper.quit();
        sensorProcessor.looper = null;
        sensorProcessor.started = false;
      }
      headTracker.tracking = false;
    }
    if (rendererSet) {
      super.onPause();
    }
  }

  @Override
  public final void onResume() {
    // GL resumes first; the parameter refresh below runs even when no renderer is set.
    if (rendererSet) {
      super.onResume();
    }
    HeadMountedDisplayManager manager = controller.deviceParamsManager;
    // A stored value replaces the in-memory one only when it is present and differs; a null read
    // keeps the current parameters.
    DeviceParams storedParams = manager.readDeviceParams();
    if (storedParams != null && !storedParams.equals(manager.hmd.deviceParams)) {
      HeadMountedDisplay hmd = manager.hmd;
      hmd.deviceParams = new DeviceParams(storedParams);
      Log.i("HeadMountedDisplayManager", "Successfully read updated device params from external storage");
    }
    ScreenParams storedScreen = manager.readScreenParams(
        ((WindowManager) manager.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
    if (storedScreen != null && !storedScreen.equals(manager.hmd.screen)) {
      HeadMountedDisplay hmd = manager.hmd;
      hmd.screen = new ScreenParams(storedScreen);
      Log.i("HeadMountedDisplayManager", "Successfully read updated screen params from external storage");
    }
    CardboardController.RendererAdapter adapter = controller.rendererAdapter;
    DeviceParams currentParams = controller.getDeviceParams();
    // A copy is queued so later changes made on this thread do not alter what the task applies.
    DeviceParams paramsCopy = new DeviceParams(currentParams);
    CardboardController.queueEvent(adapter.controller, new UpdateDeviceParamsTask(adapter, paramsCopy));
    HeadTracker headTracker = controller.headTracker;
    // Restarts tracking only when stopped: resets the tracker and any bias estimator, marks the
    // next reading as the first, registers the tracker as a listener, then starts sensors if
    // needed.
    if (!headTracker.tracking) {
      headTracker.tracker.reset();
      synchronized (headTracker.biasEstimatorLock) {
        BiasEstimator biasEstimator = headTracker.biasEstimator;
        if (biasEstimator != null) {
          biasEstimator.reset();
        }
      }
      headTracker.firstReading = true;
      SensorProcessor processor = headTracker.sensorProvider;
      synchronized (processor.listeners) {
        processor.listeners.add(headTracker);
      }
      SensorProcessor sensorProcessor = headTracker.sensorProvider;
      if (!sensorProcessor.started) {
        // A new listener and sensor thread are made on each start, and the thread's looper is kept
        // so onPause can quit it.
        sensorProcessor.sensorEventListener = new SensorListener(sensorProcessor);
        SensorThread sensorThread = new SensorThread(sensorProcessor);
        sensorThread.start();
        sensorProcessor.looper = sensorThread.getLooper();
        sensorProcessor.started = true;
      }
      headTracker.tracking = true;
    }
  }

  @Override
  public final void onDetachedFromWindow() {
    if (rendererSet) {
      // A latch already present means a shutdown is in flight, so no second one is queued.
      if (controller.shutdownLatch == null) {
        controller.shutdownLatch = new CountDownLatch(1);
        CardboardController.RendererAdapter adapter = controller.rendererAdapter;
        CardboardController.queueEvent(adapter.controller, new ShutdownTask(adapter));
        try {
          // Blocks the calling thread until ShutdownTask counts down after the renderer's shutdown
          // callback; an interrupt is logged and the wait given up.
          controller.shutdownLatch.await();
        } catch (InterruptedException e) {
          Log.e("CardboardView",
              new StringBuilder("Interrupted during shutdown: ").append(e.toString())
                  .toString());
        }
        // Cleared so a later detach runs the shutdown again.
        controller.shutdownLatch = null;
      }
    }
    super.onDetachedFromWindow();
  }

  @Override
  public final void queueEvent(Runnable runnable) {
    // Without a renderer there is no GL thread, so the runnable runs at once on the caller's
    // thread.
    if (rendererSet) {
      super.queueEvent(runnable);
    } else {
      runnable.run();
    }
  }

  public void setAlignmentMarkerEnabled(boolean enable) {
    UiLayer uiLayer = controller.uiLayer;
    synchronized (uiLayer) {
      // The UI layer is marked dirty only on a real change, and under its own lock.
      if (uiLayer.alignmentMarkerEnabled != enable) {
        uiLayer.alignmentMarkerEnabled = enable;
        uiLayer.dirty = true;
      }
    }
  }

  public boolean getAlignmentMarkerEnabled() {
    return controller.uiLayer.getAlignmentMarkerEnabled();
  }


  public boolean getChromaticAberrationCorrectionEnabled() {
    return controller.chromaticAberrationCorrectionEnabled;
  }

  public void setChromaticAberrationCorrectionEnabled(boolean enabled) {
    // Stored on the controller first so the getter reflects it at once; the adapter's render
    // settings change only when the queued task runs.
    controller.chromaticAberrationCorrectionEnabled = enabled;
    CardboardController.RendererAdapter adapter = controller.rendererAdapter;
    CardboardController.queueEvent(adapter.controller, new ChromaticAberrationTask(adapter, enabled));
  }

  public boolean getConvertTapIntoTrigger() {
    return controller.convertTapIntoTrigger;
  }

  public void setConvertTapIntoTrigger(boolean enabled) {
    controller.convertTapIntoTrigger = enabled;
  }


  public boolean getDistortionCorrectionEnabled() {
    return controller.distortionCorrectionEnabled;
  }

  public void setDistortionCorrectionEnabled(boolean enabled) {
    // Same pattern as the other render setters; this task also marks the adapter dirty.
    controller.distortionCorrectionEnabled = enabled;
    CardboardController.RendererAdapter adapter = controller.rendererAdapter;
    CardboardController.queueEvent(adapter.controller, new DistortionCorrectionTask(adapter, enabled));
  }

  /**
   * The scale has no controller field or getter; it exists only in the adapter's render settings
   * once the task runs.
   */
  public void setDistortionCorrectionScale(float scale) {
    CardboardController.RendererAdapter adapter = controller.rendererAdapter;
    CardboardController.queueEvent(adapter.controller, new DistortionScaleTask(adapter, scale));
  }

  public boolean getGyroBiasEstimationEnabled() {
    HeadTracker headTracker = controller.headTracker;
    synchronized (headTracker.biasEstimatorLock) {
      // Estimation counts as enabled whenever an estimator object exists, read under the estimator
      // lock.
      return headTracker.biasEstimator != null;
    }
  }

  public void setGyroBiasEstimationEnabled(boolean enabled) {
    controller.headTracker.setGyroBiasEstimationEnabled(enabled);
  }


  public float getInterpupillaryDistance() {
    return controller.getDeviceParams().interpupillaryDistance;
  }

  public float getNeckModelFactor() {
    HeadTracker headTracker = controller.headTracker;
    synchronized (headTracker.neckModelLock) {
      return headTracker.neckModelFactor;
    }
  }

  public void setNeckModelEnabled(boolean enabled) {
    // true maps to factor 1.0 and false to 0.0, so getNeckModelFactor then returns one of those,
    // while setNeckModelFactor(0.5f) would make it return 0.5.
    controller.headTracker.setNeckModelFactor(enabled ? 1.0F : 0.0F);
  }

  public void setNeckModelFactor(float neckModelFactor) {
    controller.headTracker.setNeckModelFactor(neckModelFactor);
  }

  public void setOnCardboardTriggerListener(Runnable onCardboardTriggerListener) {
    controller.onCardboardTriggerListener = onCardboardTriggerListener;
  }

  public boolean getRestoreGLStateEnabled() {
    return controller.restoreGLStateEnabled;
  }

  public void setRestoreGLStateEnabled(boolean enabled) {
    controller.restoreGLStateEnabled = enabled;
    CardboardController.RendererAdapter adapter = controller.rendererAdapter;
    CardboardController.queueEvent(adapter.controller, new RestoreGlStateTask(adapter, enabled));
  }

  @Override
  public void setRenderer(Renderer renderer) {
    // Plain GLSurfaceView renderers are refused so that drawing always goes through the
    // controller's adapter.
    throw new RuntimeException("Please use the CardboardView renderer interfaces");
  }

  public void setRenderer(SingleEyeRenderer singleEyeRenderer) {
    CardboardController.SingleEyeAdapter adapter = null;
    // A null renderer does nothing, leaving any earlier renderer and rendererSet as they were.
    if (singleEyeRenderer != null) {
      // The inner adapter of the controller wraps the per-eye callbacks and stands in as the
      // adapter's stereo renderer.
      adapter = controller.new SingleEyeAdapter(singleEyeRenderer);
    }
    if (adapter != null) {
      this.controller.rendererAdapter.renderer = adapter;
      super.setRenderer(controller.rendererAdapter);
      rendererSet = true;
    }
  }

  public void setRenderer(StereoRenderer stereoRenderer) {
    CardboardController.RendererAdapter adapter = null;
    if (stereoRenderer != null) {
      adapter = controller.rendererAdapter;
      // A stereo renderer is used as the adapter's renderer directly, with no wrapper.
      this.controller.rendererAdapter.renderer = stereoRenderer;
    }
    if (adapter != null) {
      super.setRenderer(adapter);
      rendererSet = true;
    }
  }

  public boolean getSettingsButtonEnabled() {
    return controller.uiLayer.getSettingsButtonEnabled();
  }

  public void setSettingsButtonEnabled(boolean enabled) {
    UiLayer uiLayer = controller.uiLayer;
    synchronized (uiLayer) {
      if (uiLayer.settingsButtonEnabled != enabled) {
        uiLayer.settingsButtonEnabled = enabled;
        uiLayer.dirty = true;
      }
    }
  }

  public void setVignetteEnabled(boolean enabled) {
    controller.vignetteEnabled = enabled;
    CardboardController.RendererAdapter adapter = controller.rendererAdapter;
    CardboardController.queueEvent(adapter.controller, new VignetteTask(adapter, enabled));
  }

  public boolean getVignetteEnabled() {
    return controller.vignetteEnabled;
  }

  public void setVRModeEnabled(boolean enabled) {
    controller.vrModeEnabled = enabled;
    CardboardController.RendererAdapter adapter = controller.rendererAdapter;
    // The UI layer's flag changes right away on this thread, so touch handling switches at once;
    // the adapter's own mode follows when VrModeTask runs.
    adapter.controller.uiLayer.vrModeEnabled = enabled;
    CardboardController.queueEvent(adapter.controller, new VrModeTask(adapter, enabled));
  }

  public boolean getVRMode() {
    return controller.vrModeEnabled;
  }

}

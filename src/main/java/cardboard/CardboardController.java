/*
 * Builds the head-mounted-display state once from the context's display and gives the render
 * thread a RendererAdapter. Each frame, the adapter reads the tracker's head view, offsets it per
 * eye by the viewer's interpupillary distance and calls the StereoRenderer. It works on its own
 * copy of the display params and recomputes eye viewports and fields of view only when dirty is
 * set. SingleEyeAdapter lets a per-eye renderer run under the same driver.
 */
package cardboard;

import android.content.Context;
import android.opengl.GLSurfaceView;

import cardboard.sensors.HeadTracker;
import cardboard.tracking.HeadTransform;

import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** State behind a CardboardView. The enabled flags are the UI thread's; tasks copy them to GL. */
public final class CardboardController {
  public final CardboardView view;
  public final HeadMountedDisplayManager deviceParamsManager;
  public final UiLayer uiLayer;
  public final HeadTracker headTracker;
  public final RendererAdapter rendererAdapter;
  public Runnable onCardboardTriggerListener;
  public boolean convertTapIntoTrigger = true;
  public CountDownLatch shutdownLatch;
  public boolean vrModeEnabled = true;
  public boolean distortionCorrectionEnabled = true;
  public boolean vignetteEnabled = true;
  public boolean chromaticAberrationCorrectionEnabled = false;
  public boolean restoreGLStateEnabled = true;

  public CardboardController(Context context, CardboardView view) {
    this.view = view;
    deviceParamsManager = new HeadMountedDisplayManager(context);
    uiLayer = new UiLayer(context);
    ScreenParams screen = deviceParamsManager.hmd.screen;
    // Until a surface arrives, the settings button is placed on a full-screen surface.
    uiLayer.setSurfaceSize(screen.width, screen.height);
    headTracker = new HeadTracker(context);
    // Built last because its constructor reads deviceParamsManager.
    rendererAdapter = new RendererAdapter(this);
  }

  public DeviceParams getDeviceParams() {
    // Returns the manager's live params, not the copy the render adapter draws with.
    return deviceParamsManager.hmd.deviceParams;
  }

  public static void queueEvent(CardboardController controller, Runnable runnable) {
    controller.view.queueEvent(runnable);
  }

  /** Per frame: head view from the tracker, one eye per surface half in VR mode, else one eye. */
  public static final class RendererAdapter implements GLSurfaceView.Renderer {
    public final CardboardController controller;
    public final HeadMountedDisplay hmd;
    public final RenderSettings renderSettings = new RenderSettings();
    public CardboardView.StereoRenderer renderer;
    public boolean rendererActive;
    public boolean vrMode = true;
    public boolean dirty = true;
    public boolean distortionEnabled = true;
    public int width;
    public int height;
    public final HeadTransform headTransform = new HeadTransform();
    public final Eye leftEye = new Eye();
    public final Eye rightEye = new Eye();
    public final Eye monocularEye = new Eye();
    public final Viewport fullViewport = new Viewport();

    public RendererAdapter(CardboardController controller) {
      this.controller = controller;
      // A deep copy, so edits to the manager's params leave the render thread's values unchanged.
      hmd = new HeadMountedDisplay(controller.deviceParamsManager.hmd);
      width = hmd.screen.width;
      height = hmd.screen.height;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
      rendererActive = true;
      // renderer must be set before the GL surface is created.
      renderer.onSurfaceCreated(config);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
      this.width = width;
      this.height = height;
      // Forces updateEyes on the next frame; anything that changes vrMode or the params must set
      // this too.
      dirty = true;
      controller.uiLayer.setSurfaceSize(width, height);
      // VrModeTask may call this before any renderer is set.
      if (renderer != null) {
        renderer.onSurfaceChanged(width, height);
      }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
      if (dirty) {
        updateEyes();
        dirty = false;
      }
      float[] headView = headTransform.headView;
      controller.headTracker.getLastHeadView(headView, 0);
      if (vrMode) {
        // Each eye sits half the interpupillary distance to the side of the head.
        float half = hmd.deviceParams.interpupillaryDistance / 2;
        System.arraycopy(headView, 0, leftEye.eyeView, 0, 16);
        leftEye.eyeView[12] += half;
        System.arraycopy(headView, 0, rightEye.eyeView, 0, 16);
        rightEye.eyeView[12] -= half;
        renderer.onDrawFrame(headTransform, leftEye, rightEye);
      } else {
        System.arraycopy(headView, 0, monocularEye.eyeView, 0, 16);
        // Right is passed as null, so renderers must check it.
        renderer.onDrawFrame(headTransform, monocularEye, null);
      }
      renderer.onFinishFrame(fullViewport);
    }

    /** Viewports and fields of view from the surface size and the device params. */
    public void updateEyes() {
      float[] fov = hmd.deviceParams.fieldOfView;
      fullViewport.setViewport(0, 0, width, height);
      if (vrMode) {
        leftEye.viewport.setViewport(0, 0, width / 2, height);
        // The right half takes the odd pixel: a width of 1081 gives the left eye 540 columns and
        // the right eye 541, starting at x 540.
        rightEye.viewport.setViewport(width / 2, 0, width - width / 2, height);
        System.arraycopy(fov, 0, leftEye.fov, 0, 4);
        // The right eye mirrors the left: its outer side is on the right.
        rightEye.fov[0] = fov[1];
        rightEye.fov[1] = fov[0];
        rightEye.fov[2] = fov[2];
        rightEye.fov[3] = fov[3];
      } else {
        monocularEye.viewport.setViewport(0, 0, width, height);
        monocularEye.fov[2] = fov[2];
        monocularEye.fov[3] = fov[3];
        // Horizontal extent follows the surface aspect.
        double tan = Math.tan(Math.toRadians((fov[2] + fov[3]) / 2)) * width / height;
        monocularEye.fov[0] = monocularEye.fov[1] = (float) Math.toDegrees(Math.atan(tan));
      }
    }
  }

  /** A SingleEyeRenderer as a StereoRenderer: one onDrawEye per eye. */
  public final class SingleEyeAdapter implements CardboardView.StereoRenderer {
    public final CardboardView.SingleEyeRenderer renderer;
    public boolean vrMode;

    public SingleEyeAdapter(CardboardView.SingleEyeRenderer renderer) {
      this.renderer = renderer;
      // Read once here; a later change of rendererAdapter.vrMode does not reach this adapter.
      vrMode = rendererAdapter.vrMode;
    }

    @Override
    public void onDrawFrame(HeadTransform headTransform, Eye left, Eye right) {
      renderer.onNewFrame(headTransform);
      left.viewport.setGLViewport();
      renderer.onDrawEye(left);
      // In monocular mode right is null and is never touched.
      if (vrMode) {
        right.viewport.setGLViewport();
        renderer.onDrawEye(right);
      }
    }

    @Override
    public void onFinishFrame(Viewport viewport) {
      // The full-surface viewport is restored before the renderer's finishing pass.
      viewport.setGLViewport();
      renderer.onFinishFrame(viewport);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
      renderer.onSurfaceChanged(width, height);
    }

    @Override
    public void onSurfaceCreated(EGLConfig egl) {
      renderer.onSurfaceCreated(egl);
    }

    @Override
    public void onRendererShutdown() {
      renderer.onRendererShutdown();
    }
  }
}

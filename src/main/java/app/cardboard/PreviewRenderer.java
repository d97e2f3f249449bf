/*
 * Brings decoded video into the stereo view. On surface creation it makes an external OES texture
 * and wraps it in a SurfaceTexture stored on the fragment. Each frame it latches the newest
 * picture and draws it through both of the fragment's eye objects, feeds the head view to the left
 * eye, and posts the home-direction angle to the UI thread.
 */
package app.cardboard;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.mibelio.litchi.vue.FirstFragment;

import cardboard.CardboardView;
import cardboard.Eye;
import cardboard.Viewport;
import cardboard.tracking.HeadTransform;
import gl.ShaderProgram;

import javax.microedition.khronos.egl.EGLConfig;

/** Draws the decoded video (an external texture the dispatcher decodes into) for each eye. */
public final class PreviewRenderer implements CardboardView.StereoRenderer {
  public final FirstFragment fragment;
  public final float[] texMatrix = new float[16];
  public int textureId;
  public ShaderProgram program;

  public PreviewRenderer(FirstFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onSurfaceCreated(EGLConfig egl) {
    int[] textures = new int[1];
    GLES20.glGenTextures(1, textures, 0);
    textureId = textures[0];
    // External textures default to linear filtering and clamping.
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
    SurfaceTexture surfaceTexture = new SurfaceTexture(textureId);
    surfaceTexture.setOnFrameAvailableListener(new FrameAvailableListener(fragment));
    fragment.surfaceTexture = surfaceTexture;
    program = new ShaderProgram();
    // Starts the dispatcher on the new texture, from the UI thread.
    fragment.handler.post(new OverlayUpdater(fragment, 4));
  }

  @Override
  public void onSurfaceChanged(int width, int height) {
    GLES20.glViewport(0, 0, width, height);
  }

  @Override
  public void onDrawFrame(HeadTransform headTransform, Eye left, Eye right) {
    SurfaceTexture surfaceTexture = fragment.surfaceTexture;
    // Must run on this GL thread, whose context owns the texture. It latches the latest decoded
    // frame and the texture transform that is read next.
    surfaceTexture.updateTexImage();
    surfaceTexture.getTransformMatrix(texMatrix);
    headTransform.getHeadView(fragment.getLeftEye().state.headView, 0);
    if (fragment.cameraFov == 0) {
      // Latched on the first frame as the left eye's vertical extent, for example bottom 40 plus
      // top 40 gives 80 degrees; it stays fixed while nonzero.
      fragment.cameraFov = left.fov[2] + left.fov[3];
    }
    GLES20.glClearColor(0, 0, 0, 1);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    fragment.getLeftEye().draw(left, program, textureId, texMatrix, fragment.cameraFov);
    // Null in monocular mode.
    if (right != null) {
      fragment.getRightEye().draw(right, program, textureId, texMatrix, fragment.cameraFov);
    }
    OsdData osdData = fragment.osdData;
    if (osdData != null) {
      // The home icon points from the pilot towards home, relative to the aircraft's heading.
      float bearing = osdData.rcLocation.bearingTo(osdData.homeLocation);
      // bearingTo returns degrees east of true north in -180..180; a bearing of 30 with a heading
      // of 90 posts -60.
      fragment.handler.post(new HomeHeadingRunnable(fragment, bearing - osdData.heading));
    }
  }

  @Override
  public void onFinishFrame(Viewport viewport) {
  }

  @Override
  public void onRendererShutdown() {
  }
}

/*
 * Per-eye frame state that RendererAdapter fills in and a StereoRenderer reads, plus a helper that
 * turns the four fov angles into an off-axis GL frustum.
 */
package cardboard;

import android.opengl.Matrix;

/** One eye of a frame: its viewport, view matrix and field of view. */
public final class Eye {
  public final Viewport viewport = new Viewport();
  /** World to eye transform, column-major. */
  public final float[] eyeView = new float[16];
  /** Angles from the view axis in degrees: left, right, bottom, top. */
  public final float[] fov = new float[4];
  public final float[] perspective = new float[16];

  public Eye() {
    Matrix.setIdentityM(eyeView, 0);
  }

  /** Projection matrix of this eye's field of view. */
  public float[] getPerspective(float zNear, float zFar) {
    float left = (float) -Math.tan(Math.toRadians(fov[0])) * zNear;
    float right = (float) Math.tan(Math.toRadians(fov[1])) * zNear;
    float bottom = (float) -Math.tan(Math.toRadians(fov[2])) * zNear;
    float top = (float) Math.tan(Math.toRadians(fov[3])) * zNear;
    // For example, with all angles at 40° and zNear 0.1, every edge is ±0.0839. The returned array
    // belongs to this eye and is overwritten on each call.
    Matrix.frustumM(perspective, 0, left, right, bottom, top, zNear, zFar);
    return perspective;
  }
}

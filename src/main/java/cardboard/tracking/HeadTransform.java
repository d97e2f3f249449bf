/*
 * Holds one frame's world-to-head matrix, initialised to identity, and copies it into a caller's
 * array.
 */
package cardboard.tracking;

import android.opengl.Matrix;

/** The head pose of a frame. */
public final class HeadTransform {
  /** World to head transform, column-major. */
  public final float[] headView = new float[16];

  public HeadTransform() {
    Matrix.setIdentityM(headView, 0);
  }

  public void getHeadView(float[] matrix, int offset) {
    // Copies exactly 16 floats, so matrix needs room from offset to offset + 16, or arraycopy
    // throws.
    System.arraycopy(headView, 0, matrix, offset, 16);
  }
}

/*
 * Holds one world-to-head matrix, identity until it is written, shared by both eye views.
 */
package gl;

import android.opengl.Matrix;

/** State shared by the two eye views: the head view of the frame being drawn. */
public final class PreviewState {
  public final float[] headView = new float[16];

  public PreviewState() {
    Matrix.setIdentityM(headView, 0);
  }
}

/*
 * Draws the video texture for one eye. A unit quad is scaled to a 16:9 screen, placed one meter
 * ahead, and sized so its height fills the given vertical field of view. It is then multiplied by
 * the eye's view and perspective matrices. The three matrices are reused fields, so draw allocates
 * nothing per frame but is not reentrant.
 */
package gl;

import android.opengl.Matrix;

import cardboard.Eye;

/**
 * Draws the video for one eye: a 16:9 screen one meter ahead in the world, as tall as the given
 * field of view.
 */
public final class EyeView {
  private static final float ASPECT = 16.0F / 9.0F;

  public final PreviewState state;
  private final float[] model = new float[16];
  private final float[] modelView = new float[16];
  private final float[] mvp = new float[16];

  public EyeView(PreviewState state) {
    this.state = state;
  }

  public void draw(Eye eye, ShaderProgram program, int textureId, float[] texMatrix, float fovDegrees) {
    eye.viewport.setGLViewport();
    // At distance 1, half the visible height is tan(fov / 2). For example, 90 degrees gives 1, so
    // the quad spans y from -1 to 1 and x from -16/9 to 16/9.
    float halfHeight = (float) Math.tan(Math.toRadians(fovDegrees / 2));
    Matrix.setIdentityM(model, 0);
    Matrix.translateM(model, 0, 0, 0, -1);
    // translateM and then scaleM post-multiply, so vertices are scaled first and then moved to z =
    // -1.
    Matrix.scaleM(model, 0, halfHeight * ASPECT, halfHeight, 1);
    // The eye view holds the shared head view and this eye's offset.
    Matrix.multiplyMM(modelView, 0, eye.eyeView, 0, model, 0);
    // The 0.1 to 100 near and far range contains the screen at depth 1; the result is projection ×
    // view × model.
    Matrix.multiplyMM(mvp, 0, eye.getPerspective(0.1F, 100.0F), 0, modelView, 0);
    program.draw(textureId, mvp, texMatrix);
  }
}

/*
 * Mutable rectangle that RendererAdapter fills and setGLViewport applies; setGLViewport must run
 * on the thread holding the GL context.
 */
package cardboard;

import android.opengl.GLES20;

/** A rectangle of the surface in pixels, origin bottom-left as in GL. */
public final class Viewport {
  public int x;
  public int y;
  public int width;
  public int height;

  public void setViewport(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public void setGLViewport() {
    GLES20.glViewport(x, y, width, height);
  }
}

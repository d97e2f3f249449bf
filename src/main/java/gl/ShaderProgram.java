/*
 * Draws an external OES texture on a quad. aPosition is transformed by uMvp, and the texture
 * coordinate by uTexMatrix before sampling. The constructor compiles and links the shaders and
 * looks up their handles, so it needs a current GL context. draw must then run on a thread with
 * that same context. Positions and texture coordinates share one interleaved direct buffer.
 */
package gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Draws an external (video) texture on the unit quad -1..1 in x and y. */
public final class ShaderProgram {
  private static final String VERTEX_SHADER =
      "uniform mat4 uMvp;\n"
      + "uniform mat4 uTexMatrix;\n"
      + "attribute vec4 aPosition;\n"
      + "attribute vec4 aTexCoord;\n"
      + "varying vec2 vTexCoord;\n"
      + "void main() {\n"
      + "  gl_Position = uMvp * aPosition;\n"
      + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
      + "}\n";
  private static final String FRAGMENT_SHADER =
      "#extension GL_OES_EGL_image_external : require\n"
      + "precision mediump float;\n"
      + "uniform samplerExternalOES uTexture;\n"
      + "varying vec2 vTexCoord;\n"
      + "void main() {\n"
      + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
      + "}\n";
  // x, y, u, v for a triangle strip.
  private static final float[] QUAD = {
      -1, -1, 0, 0,
      1, -1, 1, 0,
      -1, 1, 0, 1,
      1, 1, 1, 1};

  private final int program;
  private final int mvpHandle;
  private final int texMatrixHandle;
  private final int positionHandle;
  private final int texCoordHandle;
  private final FloatBuffer quad;

  public ShaderProgram() {
    program = GLES20.glCreateProgram();
    GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
    GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
    GLES20.glLinkProgram(program);
    mvpHandle = GLES20.glGetUniformLocation(program, "uMvp");
    texMatrixHandle = GLES20.glGetUniformLocation(program, "uTexMatrix");
    positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
    texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
    // GL reads client-side arrays from native memory, so the buffer is direct and in native byte
    // order. Four bytes per float.
    quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    // put leaves the position at the end; draw resets it before each use.
    quad.put(QUAD);
  }

  private static int compile(int type, String source) {
    int shader = GLES20.glCreateShader(type);
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    return shader;
  }

  public void draw(int textureId, float[] mvp, float[] texMatrix) {
    GLES20.glUseProgram(program);
    // uTexture is never set, so it keeps its default of 0, which is this texture unit.
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
    GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvp, 0);
    GLES20.glUniformMatrix4fv(texMatrixHandle, 1, false, texMatrix, 0);
    // glVertexAttribPointer reads from the buffer's current position, so position 0 points at x, y
    // and position 2 at u, v. The 16-byte stride skips one vertex of 4 floats.
    quad.position(0);
    GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 16, quad);
    GLES20.glEnableVertexAttribArray(positionHandle);
    quad.position(2);
    GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 16, quad);
    GLES20.glEnableVertexAttribArray(texCoordHandle);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
  }
}

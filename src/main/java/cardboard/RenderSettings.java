/*
 * Mutable settings holder with no logic; each dirty flag sits beside the value it belongs to.
 */
package cardboard;

/** Post-processing settings as the render thread last received them from the tasks. */
public final class RenderSettings {
  public boolean chromaticAberration = false;
  public boolean restoreGlState = true;
  public boolean vignette = true;
  public boolean vignetteDirty;
  public float scale = 1.0F;
  public boolean scaleDirty;
}

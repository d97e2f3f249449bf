/*
 * Keeps the geometry and flags for the overlay. setSurfaceSize recomputes the button rectangle and
 * sets dirty under the object's lock.
 */
package cardboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;

/**
 * Touch-side state of the UI drawn over the stereo view: the settings button (a square at the
 * bottom centre of the surface, between the eyes) and the alignment marker. Guarded by its own
 * lock.
 */
public final class UiLayer {
  /** The drawn settings button. Its color changes while pressed. */
  public static final class SettingsButton {
    public int color = Color.LTGRAY;
  }

  public final Context context;
  public final SettingsButton settingsButton = new SettingsButton();
  public final Rect settingsButtonRect = new Rect();
  public boolean vrModeEnabled = true;
  public boolean settingsButtonEnabled = true;
  public boolean alignmentMarkerEnabled = true;
  public boolean dirty = true;
  public boolean pressed;

  public UiLayer(Context context) {
    this.context = context;
  }

  /** Places the settings button on a surface of the given size. */
  public synchronized void setSurfaceSize(int width, int height) {
    // 28 dp in pixels. At density 3 the button is 84 px, so a 1920x1080 surface gets the rectangle
    // 918,996 to 1002,1080, with Rect's top-left origin.
    int size = (int) (28 * context.getResources().getDisplayMetrics().density);
    settingsButtonRect.set((width - size) / 2, height - size, (width + size) / 2, height);
    dirty = true;
  }

  /**
   * Read under the same lock that setSurfaceSize holds.
   */
  public synchronized boolean getAlignmentMarkerEnabled() {
    return alignmentMarkerEnabled;
  }

  public synchronized boolean getSettingsButtonEnabled() {
    return settingsButtonEnabled;
  }
}

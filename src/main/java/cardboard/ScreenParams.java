/*
 * Screen size holder that is filled from a Display or copied from another instance, with value
 * equality.
 */
package cardboard;

import android.graphics.Point;
import android.view.Display;

/** Phone screen size in pixels. */
public final class ScreenParams {
  public int width;
  public int height;

  public ScreenParams(Display display) {
    Point size = new Point();
    // getRealSize includes the areas taken by system bars and follows the current rotation.
    display.getRealSize(size);
    width = size.x;
    height = size.y;
  }

  public ScreenParams(ScreenParams params) {
    width = params.width;
    height = params.height;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof ScreenParams)) {
      return false;
    }
    ScreenParams params = (ScreenParams) other;
    return width == params.width && height == params.height;
  }
}

/*
 * Plain value holder for the viewer's lens spacing and per-eye angles, with a deep-copying
 * constructor and value equality.
 */
package cardboard;

import java.util.Arrays;

/** Viewer (headset) parameters. */
public final class DeviceParams {
  /** Distance between the lens centres in meters. */
  public float interpupillaryDistance = 0.06F;
  /** The left eye's maximum field of view in degrees: left, right, bottom, top. */
  public final float[] fieldOfView = {40.0F, 40.0F, 40.0F, 40.0F};

  public DeviceParams() {
  }

  public DeviceParams(DeviceParams params) {
    interpupillaryDistance = params.interpupillaryDistance;
    // Copies the four angles, so the new instance never shares the source array.
    System.arraycopy(params.fieldOfView, 0, fieldOfView, 0, 4);
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof DeviceParams)) {
      return false;
    }
    DeviceParams params = (DeviceParams) other;
    // Arrays.equals compares the angles by bit pattern.
    return interpupillaryDistance == params.interpupillaryDistance
        && Arrays.equals(fieldOfView, params.fieldOfView);
  }
}

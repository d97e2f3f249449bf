/*
 * HeadTracker feeds this for each sensor sample, and the bias it keeps is subtracted from every
 * gyroscope reading before integration.
 */
package cardboard.filters;

/**
 * Estimates the gyroscope bias: while the phone lies still (steady accelerometer, small rates for a
 * while), the gyroscope reading is mostly bias and is averaged slowly into it.
 */
public final class BiasEstimator {
  public final float[] bias = new float[3];
  public final float[] accel = new float[3];
  public boolean accelSteady;
  public int stillCount;

  public void processAccelerometer(float[] values) {
    float change = 0;
    for (int i = 0; i < 3; i++) {
      float d = values[i] - accel[i];
      change += d * d;
      accel[i] += 0.1F * d;
    }
    // Squared jump from the low-pass value; under 0.25 means within 0.5 m/s². Right after reset
    // the jump is about 9.8² ≈ 96, so the reading is not steady.
    accelSteady = change < 0.25F;
  }

  public void processGyroscope(float[] values) {
    float rate = 0;
    for (int i = 0; i < 3; i++) {
      float d = values[i] - bias[i];
      rate += d * d;
    }
    stillCount = accelSteady && rate < 0.01F ? stillCount + 1 : 0;
    if (stillCount > 50) {
      for (int i = 0; i < 3; i++) {
        // Once more than 50 still readings have come in a row, the bias moves 1% of the gap per
        // sample: 0 heading towards 0.02 becomes 0.0002.
        bias[i] += 0.01F * (values[i] - bias[i]);
      }
    }
  }

  public void reset() {
    for (int i = 0; i < 3; i++) {
      bias[i] = 0;
      accel[i] = 0;
    }
    accelSteady = false;
    stillCount = 0;
  }
}

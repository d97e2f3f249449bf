/*
 * Takes accelerometer and gyroscope events, corrects the gyro rates by the optional BiasEstimator,
 * and feeds both into Tracker. Tracker is a quaternion integrator whose methods are synchronized,
 * so the sensor thread and readers see consistent components. getLastHeadView turns the
 * orientation into a GL column-major head view: it transposes the device-to-world matrix, rotates
 * it by the screen rotation and adds a neck-model translation scaled by neckModelFactor. The two
 * locks guard only the estimator reference and the factor.
 */
package cardboard.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.WindowManager;

import cardboard.filters.BiasEstimator;

/**
 * Head orientation from the gyroscope, with the tilt pulled towards the accelerometer's gravity.
 * World axes as in GL: y up, the viewer looking along -z when tracking starts with the screen
 * upright.
 */
public final class HeadTracker implements SensorEventListener {
  /** Eye position relative to the neck pivot in head coordinates, meters. */
  private static final float[] NECK_OFFSET = {0.0F, 0.075F, -0.08F};

  public final SensorProcessor sensorProvider;
  public final Display display;
  public final Tracker tracker = new Tracker();
  public final Object biasEstimatorLock = new Object();
  public BiasEstimator biasEstimator = new BiasEstimator();
  public final Object neckModelLock = new Object();
  /**
   * A factor of 0 turns the neck model off, so the translation becomes zero.
   */
  public float neckModelFactor = 1.0F;
  public boolean tracking;
  /**
   * The first accelerometer sample after construction snaps the tilt fully to gravity; later ones
   * only nudge it.
   */
  public volatile boolean firstReading = true;

  public HeadTracker(Context context) {
    sensorProvider = new SensorProcessor((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
  }

  public void setGyroBiasEstimationEnabled(boolean enabled) {
    synchronized (biasEstimatorLock) {
      if (!enabled) {
        // Disabling discards the estimate; enabling again starts from zero bias.
        biasEstimator = null;
      } else if (biasEstimator == null) {
        biasEstimator = new BiasEstimator();
      }
    }
  }

  public void setNeckModelFactor(float factor) {
    synchronized (neckModelLock) {
      neckModelFactor = factor;
    }
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // Copied so that subtracting the bias leaves event.values untouched.
    float[] values = {event.values[0], event.values[1], event.values[2]};
    int type = event.sensor.getType();
    if (type == Sensor.TYPE_ACCELEROMETER) {
      synchronized (biasEstimatorLock) {
        if (biasEstimator != null) {
          biasEstimator.processAccelerometer(values);
        }
      }
      tracker.processAccelerometer(values, firstReading);
      firstReading = false;
    } else if (type == Sensor.TYPE_GYROSCOPE) {
      synchronized (biasEstimatorLock) {
        if (biasEstimator != null) {
          biasEstimator.processGyroscope(values);
          for (int i = 0; i < 3; i++) {
            values[i] -= biasEstimator.bias[i];
          }
        }
      }
      tracker.processGyroscope(values, event.timestamp);
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  /** The current world to head transform (column-major), for the display's rotation. */
  public void getLastHeadView(float[] headView, int offset) {
    float factor;
    synchronized (neckModelLock) {
      factor = neckModelFactor;
    }
    double[] m = tracker.getRotation();
    // Head axes from device axes: the screen's rotation about the device z axis.
    double angle = Math.toRadians(90 * display.getRotation());
    double c = Math.cos(angle);
    double s = Math.sin(angle);
    // r = Rz(angle) * transpose(m): world to device, then device to display.
    double[] r = new double[9];
    for (int j = 0; j < 3; j++) {
      r[j] = c * m[3 * j] - s * m[3 * j + 1];
      r[3 + j] = s * m[3 * j] + c * m[3 * j + 1];
      r[6 + j] = m[3 * j + 2];
    }
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        // Element (i, j) of r lands at 4j + i, the column-major layout GL expects.
        headView[offset + 4 * j + i] = (float) r[3 * i + j];
      }
      // Neck model: the eyes swing about the neck pivot as the head turns.
      double t = r[3 * i] * NECK_OFFSET[0] + r[3 * i + 1] * NECK_OFFSET[1] + r[3 * i + 2] * NECK_OFFSET[2];
      // The translation is factor × (r·N − N). For example, with r the identity the eyes sit at
      // the pivot offset and the translation is zero.
      headView[offset + 12 + i] = (float) (factor * (t - NECK_OFFSET[i]));
      headView[offset + 4 * i + 3] = 0;
    }
    headView[offset + 15] = 1;
  }

  /** Device to world orientation as a unit quaternion (w, x, y, z). */
  public static final class Tracker {
    private static final double ACCEL_GAIN = 0.01;
    public double w = 1;
    public double x;
    public double y;
    public double z;
    public long lastGyroTimestamp;

    public synchronized void reset() {
      w = 1;
      x = y = z = 0;
      lastGyroTimestamp = 0;
    }

    /** Integrates the rates (rad/s, device axes) since the previous sample. */
    public synchronized void processGyroscope(float[] rate, long timestamp) {
      // The first sample only records its timestamp, since there is no interval yet.
      if (lastGyroTimestamp != 0) {
        double dt = (timestamp - lastGyroTimestamp) * 1e-9;
        double norm = Math.sqrt(rate[0] * rate[0] + rate[1] * rate[1] + rate[2] * rate[2]);
        // A zero rate is skipped, which also avoids dividing by norm.
        if (norm > 0) {
          double half = norm * dt / 2;
          // For example, 1 rad/s about z for 10 ms gives half = 0.005, so the step quaternion is
          // (cos 0.005, 0, 0, sin 0.005).
          double k = Math.sin(half) / norm;
          // A rotation about a device axis multiplies on the right.
          multiply(w, x, y, z, Math.cos(half), rate[0] * k, rate[1] * k, rate[2] * k);
        }
      }
      lastGyroTimestamp = timestamp;
    }

    /**
     * Turns the measured up direction part way (fully on the first reading) towards world up, about
     * a horizontal axis, so the heading is kept.
     */
    public synchronized void processAccelerometer(float[] accel, boolean first) {
      double[] m = getRotation();
      double[] up = new double[3];
      for (int i = 0; i < 3; i++) {
        // World-frame up: at rest the accelerometer reads about +9.8 along the device's up axis,
        // and m maps that to world axes.
        up[i] = m[3 * i] * accel[0] + m[3 * i + 1] * accel[1] + m[3 * i + 2] * accel[2];
      }
      // Axis up x (0, 1, 0); its length is sin(angle) * |up|.
      double ax = -up[2];
      double az = up[0];
      double sin = Math.sqrt(ax * ax + az * az);
      // Up already lies on the world y axis, so there is no tilt to correct.
      if (sin == 0) {
        return;
      }
      // atan2 gives the full tilt. For example, 10° of error is corrected by 0.1° per reading
      // after the first.
      double angle = Math.atan2(sin, up[1]) * (first ? 1 : ACCEL_GAIN);
      double k = Math.sin(angle / 2) / sin;
      // Multiplying on the left rotates about a world axis; k scales the axis to unit length times
      // sin(angle / 2).
      multiply(Math.cos(angle / 2), ax * k, 0, az * k, w, x, y, z);
    }

    /** Row-major device to world rotation matrix. */
    public synchronized double[] getRotation() {
      // Builds a new array on each call, read under the lock so all four components come from the
      // same update.
      return new double[] {
          1 - 2 * (y * y + z * z), 2 * (x * y - w * z), 2 * (x * z + w * y),
          2 * (x * y + w * z), 1 - 2 * (x * x + z * z), 2 * (y * z - w * x),
          2 * (x * z - w * y), 2 * (y * z + w * x), 1 - 2 * (x * x + y * y)};
    }

    /** Sets this quaternion to a * b, normalized. */
    private void multiply(double aw, double ax, double ay, double az, double bw, double bx, double by, double bz) {
      double nw = aw * bw - ax * bx - ay * by - az * bz;
      double nx = aw * bx + ax * bw + ay * bz - az * by;
      double ny = aw * by - ax * bz + ay * bw + az * bx;
      double nz = aw * bz + ax * by - ay * bx + az * bw;
      // Renormalizing after every product keeps rounding from drifting the quaternion off unit
      // length.
      double n = Math.sqrt(nw * nw + nx * nx + ny * ny + nz * nz);
      w = nw / n;
      x = nx / n;
      y = ny / n;
      z = nz / n;
    }
  }
}

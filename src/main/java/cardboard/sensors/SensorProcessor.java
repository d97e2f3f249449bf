/*
 * Holds the state that the sensor classes share: the SensorManager, the list of listeners that
 * SensorListener iterates under the list's own lock, the listener registered with the system, and
 * the looper of the thread that receives its events.
 */
package cardboard.sensors;

import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Sensor source shared by its listeners. While started, sensorEventListener is registered on a
 * SensorThread whose looper is kept here.
 */
public final class SensorProcessor {
  public final SensorManager sensorManager;
  /**
   * Guarded by its own monitor: SensorListener iterates it inside synchronized (listeners), so
   * changes to it belong inside the same lock.
   */
  public final List<SensorEventListener> listeners = new ArrayList<>();
  public SensorEventListener sensorEventListener;
  public Looper looper;
  public boolean started;

  public SensorProcessor(SensorManager sensorManager) {
    this.sensorManager = sensorManager;
  }
}

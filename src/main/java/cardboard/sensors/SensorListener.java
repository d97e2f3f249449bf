/*
 * Fans every sensor event out to each listener in a SensorProcessor's shared list, holding the
 * list's lock for the whole loop so the list cannot change while an event is being delivered;
 * accuracy changes are ignored.
 */
package cardboard.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/** Registered with the SensorManager; hands each event to the processor's listeners. */
public final class SensorListener implements SensorEventListener {
  public final SensorProcessor processor;

  public SensorListener(SensorProcessor processor) {
    this.processor = processor;
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // Listeners run inside this lock, so code that adds or removes listeners while holding the
    // same lock waits until the current event has reached every listener.
    synchronized (processor.listeners) {
      for (SensorEventListener listener : processor.listeners) {
        listener.onSensorChanged(event);
      }
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }
}

/*
 * Registers the processor's sensorEventListener for the accelerometer and gyroscope as soon as
 * this thread's looper exists, so their events are delivered on this thread. A one-shot latch
 * links the two methods: onLooperPrepared counts it down after both registrations, and getLooper
 * waits on it. A caller that starts the thread and then asks for its looper therefore knows the
 * listener is already registered. processor.sensorEventListener must be set before start().
 */
package cardboard.sensors;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/** Thread on which the processor's listener receives accelerometer and gyroscope events. */
public final class SensorThread extends HandlerThread {
  public final SensorProcessor processor;
  /**
   * Opens once, after both registerListener calls in onLooperPrepared, and never closes again.
   */
  private final CountDownLatch registered = new CountDownLatch(1);

  public SensorThread(SensorProcessor processor) {
    super("sensor");
    this.processor = processor;
  }

  @Override
  protected void onLooperPrepared() {
    SensorManager manager = processor.sensorManager;
    // Passing a handler on this thread's looper is what routes the sensor callbacks onto this
    // thread rather than the main thread.
    Handler handler = new Handler(Looper.myLooper());
    manager.registerListener(processor.sensorEventListener,
        manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST, handler);
    manager.registerListener(processor.sensorEventListener,
        manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST, handler);
    registered.countDown();
  }

  /** Returns once the listener is registered, so the caller can rely on events flowing. */
  @Override
  public Looper getLooper() {
    // The base class can hand back the looper before onLooperPrepared has run, so the latch below
    // is what adds the registration guarantee; call this only after start().
    Looper looper = super.getLooper();
    try {
      registered.await();
    } catch (InterruptedException e) {
      // If interrupted, the interrupt flag is restored and the looper is returned without waiting
      // for registration.
      Thread.currentThread().interrupt();
    }
    return looper;
  }
}

/*
 * Runs one block on a new thread and logs any Exception it throws instead of letting it end the
 * thread through the uncaught-exception handler; an Error is not caught.
 */
package connection;

import android.util.Log;

import kotlin.jvm.functions.Function0;

/**
 * Runs the given block on its own thread.
 */
public final class ServiceConnectorThread extends Thread {
    public final Function0<?> block;

    public ServiceConnectorThread(Function0<?> block) {
        this.block = block;
    }

    @Override
    public void run() {
        try {
            block.invoke();
        } catch (Exception failure) {
            // The block ends by throwing when its connection fails; on Android an exception
            // leaving a thread would end the whole app.
            Log.e("ServiceConnectorThread", "connection task ended", failure);
        }
    }
}

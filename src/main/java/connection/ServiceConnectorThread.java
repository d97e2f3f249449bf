package connection;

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
        block.invoke();
    }
}

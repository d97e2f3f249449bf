/*
 * Calls the renderer's shutdown callback at most once, then releases the thread waiting in
 * CardboardView.onDetachedFromWindow.
 */
package cardboard;

public final class ShutdownTask implements Runnable {
    public final CardboardController.RendererAdapter owner;
    public ShutdownTask(CardboardController.RendererAdapter adapter) {
        this.owner = adapter;
    }

    @Override
    public final void run() {
        CardboardController.RendererAdapter adapter = this.owner;
        CardboardView.StereoRenderer renderer = adapter.renderer;
        // Clearing rendererActive first means a second run skips the callback.
        if(renderer != null && adapter.rendererActive) {
            adapter.rendererActive = false;
            renderer.onRendererShutdown();
        }
        // Reached even when there is nothing to shut down, so the detach wait is released on that
        // path too.
        this.owner.controller.shutdownLatch.countDown();
    }
}

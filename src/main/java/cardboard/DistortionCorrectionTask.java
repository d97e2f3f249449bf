/*
 * Holds a distortion correction flag and, when run, stores it on the renderer adapter.
 */
package cardboard;

public final class DistortionCorrectionTask implements Runnable {
    public final CardboardController.RendererAdapter owner;
    public final boolean enabled;

    public DistortionCorrectionTask(CardboardController.RendererAdapter adapter, boolean enabled) {
        this.owner = adapter;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        CardboardController.RendererAdapter adapter = this.owner;
        adapter.distortionEnabled = this.enabled;
        // Unlike the chromatic aberration task, this also raises the adapter's dirty flag.
        adapter.dirty = true;
    }
}

/*
 * Writes a vignette flag into the adapter's render settings when run.
 */
package cardboard;

public final class VignetteTask implements Runnable {
    public final CardboardController.RendererAdapter owner;
    public final boolean enabled;
    public VignetteTask(CardboardController.RendererAdapter adapter, boolean enabled) {
        this.owner = adapter;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        CardboardController.RendererAdapter adapter = this.owner;
        RenderSettings renderSettings = adapter.renderSettings;
        renderSettings.vignette = this.enabled;
        // Both the setting's own vignetteDirty flag and the adapter's dirty flag are raised.
        renderSettings.vignetteDirty = true;
        adapter.dirty = true;
    }
}

/*
 * Holds a restore-GL-state flag and writes it into the adapter's render settings when run, marking
 * nothing dirty.
 */
package cardboard;

public final class RestoreGlStateTask implements Runnable {
    public final CardboardController.RendererAdapter owner;
    public final boolean enabled;
    public RestoreGlStateTask(CardboardController.RendererAdapter adapter, boolean enabled) {
        this.owner = adapter;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        this.owner.renderSettings.restoreGlState = this.enabled;
    }
}

/*
 * Holds a chromatic aberration flag and, when run, writes it into the adapter's render settings
 * without marking anything dirty.
 */
package cardboard;

public final class ChromaticAberrationTask implements Runnable {
    public final CardboardController.RendererAdapter owner;
    public final boolean enabled;
    public ChromaticAberrationTask(CardboardController.RendererAdapter adapter, boolean enabled) {
        this.owner = adapter;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        this.owner.renderSettings.chromaticAberration = this.enabled;
    }
}

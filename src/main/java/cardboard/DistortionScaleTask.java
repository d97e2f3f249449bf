/*
 * Holds a distortion scale and, when run, writes it into the adapter's render settings.
 */
package cardboard;

public final class DistortionScaleTask implements Runnable {
    public final CardboardController.RendererAdapter owner;
    public final float scale;
    public DistortionScaleTask(CardboardController.RendererAdapter adapter, float scale) {
        this.owner = adapter;
        this.scale = scale;
    }

    @Override
    public final void run() {
        RenderSettings renderSettings = this.owner.renderSettings;
        renderSettings.scale = this.scale;
        // Only the settings' scaleDirty flag is raised; the adapter's own dirty flag is left
        // alone.
        renderSettings.scaleDirty = true;
    }
}

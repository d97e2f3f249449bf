/*
 * Switches the renderer adapter's VR mode when the requested value differs, copies it into a
 * single-eye wrapper if one is in use, and re-runs surface setup.
 */
package cardboard;

public final class VrModeTask implements Runnable {
    public final CardboardController.RendererAdapter owner;
    public final boolean enabled;
    public VrModeTask(CardboardController.RendererAdapter adapter, boolean enabled) {
        this.owner = adapter;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        CardboardController.RendererAdapter adapter = this.owner;
        boolean current = adapter.vrMode;
        boolean requested = this.enabled;
        // Requesting the current mode again does nothing, so repeated calls cause no re-layout.
        if(current != requested) {
            adapter.vrMode = requested;
            CardboardView.StereoRenderer renderer = adapter.renderer;
            if(renderer instanceof CardboardController.SingleEyeAdapter) {
                ((CardboardController.SingleEyeAdapter)renderer).vrMode = requested;
            }
            adapter.dirty = true;
            ScreenParams screen = adapter.hmd.screen;
            // Calls the surface-changed path directly with no GL object, reusing the stored screen
            // width and height instead of a new surface size.
            adapter.onSurfaceChanged(null, screen.width, screen.height);
        }
    }
}

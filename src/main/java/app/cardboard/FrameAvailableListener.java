/*
 * Asks the fragment's cardboard view to redraw each time the SurfaceTexture gets a new frame,
 * because that view draws only on request. Nothing happens while the view is null.
 */
package app.cardboard;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;

import com.mibelio.litchi.vue.FirstFragment;

public final class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {
    public final FirstFragment fragment;

    public FrameAvailableListener(FirstFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture it) {
        FirstFragment fragment = this.fragment;
        GLSurfaceView cardboardView = fragment.cardboardView;
        if (cardboardView != null) {
            cardboardView.requestRender();
        }
    }
}

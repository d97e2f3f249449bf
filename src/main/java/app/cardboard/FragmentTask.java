/*
 * Runs one of three fragment view changes, chosen by the mode given at construction. It reads and
 * writes the fragment's public fields directly, so it must run on the UI thread that owns those
 * views. Any mode other than 0 or 1, such as 2, falls through to the telemetry refresh.
 */
package app.cardboard;

import android.view.TextureView;

import com.mibelio.litchi.vue.FirstFragment;
import com.mibelio.litchi.vue.databinding.FragmentFirstBinding;

/**
 * UI task chosen by mode: 0 drops the CardboardView, 1 adds a new video view, 2 refreshes the
 * telemetry text.
 */
public final class FragmentTask implements Runnable {
    public final int mode;
    public final FirstFragment fragment;

    public FragmentTask(FirstFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Read once; a null binding means the view hierarchy is gone, so the view edits are
        // skipped.
        FragmentFirstBinding binding = fragment.binding;
        switch (mode) {
            case 0: {
                if (binding != null) {
                    binding.container.removeView(fragment.cardboardView);
                }
                fragment.cardboardView = null;
                return;
            }
            case 1: {
                if (binding == null) {
                    return;
                }
                TextureView videoView = new TextureView(fragment.requireContext());
                // The fragment itself receives this texture's availability callbacks.
                videoView.setSurfaceTextureListener(fragment);
                fragment.videoView = videoView;
                // Index 0 keeps the telemetry and buttons drawn on top of the video.
                binding.container.addView(videoView, 0);
                return;
            }
            default:
                fragment.refreshOnUiThread();
        }
    }
}

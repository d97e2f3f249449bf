/*
 * A Runnable that holds a heading value fixed when it is built and passes it to the overlay view's
 * home icon when it runs.
 */
package app.cardboard;

import com.mibelio.litchi.vue.FirstFragment;
import com.mibelio.litchi.vue.view.CardboardOverlayView;

import com.mibelio.litchi.vue.databinding.FragmentFirstBinding;

public final class HomeHeadingRunnable implements Runnable {
    public final FirstFragment fragment;
    public final float heading;

    public HomeHeadingRunnable(FirstFragment fragment, float heading) {
        this.fragment = fragment;
        this.heading = heading;
    }

    @Override
    public final void run() {
        FirstFragment fragment = this.fragment;
        FragmentFirstBinding binding = fragment.binding;
        // The binding and its overlay view are each null-checked, so running after either one is
        // gone does nothing.
        if (binding != null) {
            CardboardOverlayView cardboardOverlayView = binding.overlayView;
            if (cardboardOverlayView != null) {
                cardboardOverlayView.setHomeIconHeading(heading);
            }
        }
    }
}

/*
 * Click listener whose only action is to call toggleOrientation on the fragment it was built with.
 */
package app.cardboard;

import android.view.View;

import com.mibelio.litchi.vue.FirstFragment;

public final class RecenterClickListener implements View.OnClickListener {
    public final FirstFragment fragment;

    public RecenterClickListener(FirstFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View it) {
        FirstFragment fragment = this.fragment;
        fragment.toggleOrientation();
    }
}

/*
 * A Runnable that removes one lost service from the adapter behind the second screen's list. It
 * does nothing when the fragment's binding is null, meaning the view is gone.
 */
package tasks;

import android.net.nsd.NsdServiceInfo;

import com.mibelio.litchi.vue.SecondFragment;
import com.mibelio.litchi.vue.databinding.FragmentSecondBinding;

import app.cardboard.ServiceAdapter;

/**
 * Removes a lost service from the second screen's list.
 */
public final class ServiceRemover implements Runnable {
    public final int mode;
    public final SecondFragment fragment;
    public final NsdServiceInfo item;

    public ServiceRemover(SecondFragment fragment, NsdServiceInfo item, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public final void run() {
        FragmentSecondBinding binding = fragment.binding;
        if (binding != null) {
            ((ServiceAdapter) binding.listview.getAdapter()).remove(item);
        }
    }
}

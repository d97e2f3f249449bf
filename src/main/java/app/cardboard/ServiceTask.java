/*
 * Runnable with two jobs chosen by mode. Mode 0 starts NSD resolution with the fragment's
 * resolveListener; any other mode appends the service to the list adapter. The two-argument
 * constructor that takes the service first always picks mode 1.
 */
package app.cardboard;

import android.net.nsd.NsdServiceInfo;

import com.mibelio.litchi.vue.SecondFragment;
import com.mibelio.litchi.vue.databinding.FragmentSecondBinding;

/**
 * Mode 0 resolves a found service; the other constructor lists a resolved one.
 */
public final class ServiceTask implements Runnable {
    public final int mode;
    public final SecondFragment fragment;
    public final NsdServiceInfo service;

    public ServiceTask(NsdServiceInfo serviceInfo, SecondFragment fragment) {
        this(fragment, serviceInfo, 1);
    }

    public ServiceTask(SecondFragment fragment, NsdServiceInfo service, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.service = service;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            fragment.nsdManager.resolveService(service, fragment.resolveListener);
            return;
        }
        FragmentSecondBinding binding = fragment.binding;
        // A null binding means the list view is gone, so the service is dropped.
        if (binding != null) {
            ((ServiceAdapter) binding.listview.getAdapter()).add(service);
        }
    }
}

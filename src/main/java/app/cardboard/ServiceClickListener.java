/*
 * Item-click handler for the service list: it packs the clicked entry into a Bundle and navigates
 * with the fragment's NavController.
 */
package app.cardboard;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.navigation.fragment.NavHostFragment;

import com.mibelio.litchi.vue.R;
import com.mibelio.litchi.vue.SecondFragment;

/**
 * Returns to the first screen with the tapped service as argument "service".
 */
public final class ServiceClickListener implements AdapterView.OnItemClickListener {
    public final SecondFragment fragment;

    public ServiceClickListener(SecondFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle args = new Bundle();
        // Items come from ServiceAdapter as NsdServiceInfo, which is Parcelable, so the cast holds
        // and the receiver reads the entry back under the same key.
        args.putParcelable("service", (android.os.Parcelable) parent.getItemAtPosition(position));
        // The action pops the old first screen, so one stays on the back stack.
        NavHostFragment.findNavController(fragment).navigate(R.id.action_SecondFragment_to_FirstFragment, args);
    }
}

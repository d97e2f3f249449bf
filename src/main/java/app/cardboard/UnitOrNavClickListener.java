/*
 * Click listener with two behaviours chosen by mode. Mode 0 advances the display unit and saves
 * it. Any other mode navigates from the first fragment to the second through the fragment's
 * navigation controller.
 */
package app.cardboard;

import android.content.SharedPreferences;
import android.view.View;

import androidx.navigation.fragment.NavHostFragment;

import com.mibelio.litchi.vue.FirstFragment;
import com.mibelio.litchi.vue.R;

import kotlin.jvm.internal.Intrinsics;
import settings.Settings;
import util.Globals;

public final class UnitOrNavClickListener implements View.OnClickListener {
    public final int mode;
    public final FirstFragment fragment;

    public UnitOrNavClickListener(FirstFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View it) {
        switch (this.mode) {
            case 0: {
                FirstFragment fragment = this.fragment;
                // cycle through the units 1..3
                int next = Globals.unit + 1;
                if (next > 3) {
                    next = 1;
                }
                // Globals.unit changes before the preference write. If Settings.spf is null, the
                // new unit stays in memory only and an UninitializedPropertyAccessException is
                // thrown.
                Globals.unit = next;
                SharedPreferences sharedPreferences = Settings.spf;
                if (sharedPreferences != null) {
                    // commit writes synchronously, so the saved unit is on disk before the
                    // fragment refreshes on the UI thread.
                    sharedPreferences.edit().putInt("unit", next).commit();
                    fragment.refreshOnUiThread();
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("spf");
                throw null;
            }
            default: {
                NavHostFragment.findNavController(fragment).navigate(R.id.action_FirstFragment_to_SecondFragment, null);
                return;
            }
        }
    }
}

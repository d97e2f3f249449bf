/*
 * Small UI helpers: a direct activity launch, and a framework DialogFragment whose positive button
 * opens a store search through launchIntent.
 */
package cardboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class UiUtils {
  public static void launchIntent(Context context, Intent intent) {
    // Passes the intent through unchanged. A non-activity context would need
    // FLAG_ACTIVITY_NEW_TASK, set by the caller.
    context.startActivity(intent);
  }

  /** Offers to get a viewer configuration app from the store when none is installed. */
  public static class InstallCardboardDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      return new AlertDialog.Builder(getActivity())
          .setTitle("Configure")
          .setMessage("Get a viewer configuration app to set up your viewer.")
          .setPositiveButton("Go to store", (dialog, which) -> launchIntent(getActivity(),
              new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=cardboard"))))
          .setNegativeButton("Cancel", null)
          .create();
    }
  }
}

package util;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

/**
 * Finds a fragment's NavController. Font requests use this type for their callbacks too.
 */
public interface Navigation {
    static NavController findNavController(Fragment fragment) {
        return NavHostFragment.findNavController(fragment);
    }
}

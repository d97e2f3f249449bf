/*
 * One process-wide SharedPreferences handle, null until MainActivity.onCreate assigns it;
 * OverlaySettings and the unit lookup depend on it.
 */
package settings;

import android.content.SharedPreferences;

/**
 * The app's preferences, set by MainActivity.onCreate.
 */
public final class Settings {
    public static SharedPreferences spf;
}

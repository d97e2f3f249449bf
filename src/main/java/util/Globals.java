/*
 * Formats distances and speeds for display in the unit chosen by the static unit field. Locale.US
 * keeps the dot as the decimal separator regardless of device language.
 */
package util;

import java.util.Locale;

/**
 * The app's global display settings.
 */
public final class Globals {
    /** 1 metric, 2 imperial, 3 metric with m/s; stored under the preference key "unit". */
    public static int unit = 1;
    public static boolean recordTimeEnabled = true;

    public static String formatDistance(double metres) {
        if (unit == 2) {
            // 3.2808 feet per metre; for example, 10 m becomes "32.8ft". Units 1 and 3 both show
            // metres.
            return String.format(Locale.US, "%.1fft", metres * 3.2808);
        }
        return String.format(Locale.US, "%.1fm", metres);
    }

    public static String formatSpeed(double metresPerSecond) {
        if (unit == 2) {
            // For example, 10 m/s becomes "22.4mph" here, "10.0m/s" for unit 3, and "36.0km/h"
            // otherwise, including for any unlisted unit value.
            return String.format(Locale.US, "%.1fmph", metresPerSecond * 2.23694);
        }
        if (unit == 3) {
            return String.format(Locale.US, "%.1fm/s", metresPerSecond);
        }
        return String.format(Locale.US, "%.1fkm/h", metresPerSecond * 3.6);
    }
}

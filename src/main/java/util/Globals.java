package util;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

/**
 * The app's global display settings, and the null-check helpers the Java files call.
 */
public final class Globals {
    /** 1 metric, 2 imperial, 3 metric with m/s; stored under the preference key "unit". */
    public static int unit = 1;
    public static boolean recordTimeEnabled = true;

    public static void checkNotNullParameter(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void checkNotNull(Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static void throwUninitialized(String propertyName) {
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }

    public static String formatDistance(double metres) {
        if (unit == 2) {
            return String.format(Locale.US, "%.1fft", metres * 3.2808);
        }
        return String.format(Locale.US, "%.1fm", metres);
    }

    public static String formatSpeed(double metresPerSecond) {
        if (unit == 2) {
            return String.format(Locale.US, "%.1fmph", metresPerSecond * 2.23694);
        }
        if (unit == 3) {
            return String.format(Locale.US, "%.1fm/s", metresPerSecond);
        }
        return String.format(Locale.US, "%.1fkm/h", metresPerSecond * 3.6);
    }
}

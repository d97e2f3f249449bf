package fontres;

import android.graphics.Typeface;

public final class FontResources {
    /** Hears a font request's result. */
    public interface FontCallback {
        void onTypefaceLoaded(Typeface typeface);

        void onTypefaceFailed(int reason);
    }
}

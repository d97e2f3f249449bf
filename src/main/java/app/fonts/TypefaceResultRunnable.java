package app.fonts;

import android.graphics.Typeface;

import fontload.FontLoader;
import fontres.FontResources;
import util.Navigation;

/**
 * Delivers a loaded typeface to the request's listener when the handler runs it. The callback must
 * be a FontLoader.Request, or the cast fails.
 */
public final class TypefaceResultRunnable implements Runnable {
    public final Navigation callback;
    public final Typeface typeface;

    public TypefaceResultRunnable(Navigation callback, Typeface typeface) {
        this.callback = callback;
        this.typeface = typeface;
    }

    @Override
    public final void run() {
        Navigation navigation = this.callback;
        Typeface typeface = this.typeface;
        FontResources.FontCallback listen = ((FontLoader.Request) navigation).callback;
        // A request without a listener drops the typeface silently.
        if (listen != null) {
            listen.onTypefaceLoaded(typeface);
        }
    }
}

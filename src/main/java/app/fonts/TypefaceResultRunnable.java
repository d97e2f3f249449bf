/*
 * A Runnable that delivers a loaded Typeface to the ResourcesCompat.FontCallback held by a
 * FontLoader.Request, and does nothing when that inner callback is null.
 */
package app.fonts;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;

import fontload.FontLoader;

public final class TypefaceResultRunnable implements Runnable {
    public final FontRequestCallback callback;
    public final Typeface typeface;

    public TypefaceResultRunnable(FontRequestCallback callback, Typeface typeface) {
        this.callback = callback;
        this.typeface = typeface;
    }

    @Override
    public final void run() {
        FontRequestCallback callback = this.callback;
        Typeface typeface = this.typeface;
        // As on the failure path, the callback has to be a FontLoader.Request, or the cast throws
        // ClassCastException before anything is delivered.
        ResourcesCompat.FontCallback listen = ((FontLoader.Request) callback).callback;
        if (listen != null) {
            listen.onFontRetrieved(typeface);
        }
    }
}

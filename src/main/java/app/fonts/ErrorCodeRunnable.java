/*
 * A Runnable that reports a font retrieval failure code to the ResourcesCompat.FontCallback held
 * by a FontLoader.Request.
 */
package app.fonts;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;

import fontload.FontLoader;

public final class ErrorCodeRunnable implements Runnable {
    public final FontRequestCallback callback;
    public final int code;

    public ErrorCodeRunnable(FontRequestCallback callback, int code) {
        this.callback = callback;
        this.code = code;
    }

    @Override
    public final void run() {
        FontRequestCallback callback = this.callback;
        int reason = this.code;
        // The callback must be a FontLoader.Request, or the cast throws ClassCastException. A null
        // inner callback makes the run do nothing.
        ResourcesCompat.FontCallback listen = ((FontLoader.Request) callback).callback;
        if (listen != null) {
            listen.onFontRetrievalFailed(reason);
        }
    }
}

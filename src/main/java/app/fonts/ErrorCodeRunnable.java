package app.fonts;

import fontload.FontLoader;
import fontres.FontResources;
import util.Navigation;

/**
 * Delivers a failure code to the request's listener. The callback must be a FontLoader.Request, or
 * the cast fails.
 */
public final class ErrorCodeRunnable implements Runnable {
    public final Navigation callback;
    public final int code;

    public ErrorCodeRunnable(Navigation callback, int code) {
        this.callback = callback;
        this.code = code;
    }

    @Override
    public final void run() {
        Navigation navigation = this.callback;
        int reason = this.code;
        FontResources.FontCallback listen = ((FontLoader.Request) navigation).callback;
        // Without a listener the failure is dropped.
        if (listen != null) {
            listen.onTypefaceFailed(reason);
        }
    }
}

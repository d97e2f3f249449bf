/*
 * Hands a font request result to a callback on the thread of a given handler. A successful result
 * posts the typeface, and any other result code is posted as a failure code.
 */
package app.fonts;

import android.graphics.Typeface;
import android.os.Handler;

import androidx.core.provider.FontsContractCompat.FontRequestCallback;

public final class CallbackDispatcher {
    public final FontRequestCallback callback;
    public final Handler handler;

    public CallbackDispatcher(FontRequestCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    public final void dispatch(FontRequestWorker.TypefaceResult result) {
        // a result code of 0 means the typeface was loaded
        if (result.resultCode == 0) {
            Typeface typeface = result.typeface;
            FontRequestCallback callback = this.callback;
            // Posting instead of calling directly means the callback runs later on the handler's
            // looper, never inside dispatch itself.
            this.handler.post(new TypefaceResultRunnable(callback, typeface));
        } else {
            FontRequestCallback callback = this.callback;
            this.handler.post(new ErrorCodeRunnable(callback, result.resultCode));
        }
    }
}

/*
 * A FontRequestCallback subclass that overrides nothing and carries a mutable
 * ResourcesCompat.FontCallback, for other code to deliver font results to.
 */
package fontload;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;

public final class FontLoader {
    /** A font request; its callback hears the result. */
    public static final class Request extends FontRequestCallback {
        public ResourcesCompat.FontCallback callback;

        public Request(ResourcesCompat.FontCallback callback) {
            this.callback = callback;
        }
    }
}

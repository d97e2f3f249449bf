package fontload;

import fontres.FontResources;
import util.Navigation;

public final class FontLoader {
    /** A font request; its callback hears the result. */
    public static final class Request implements Navigation {
        public FontResources.FontCallback callback;

        public Request(FontResources.FontCallback callback) {
            this.callback = callback;
        }
    }
}

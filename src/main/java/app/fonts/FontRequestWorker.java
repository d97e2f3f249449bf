/*
 * Holds only a small immutable pair, a Typeface and an integer result code, returned together from
 * a font request.
 */
package app.fonts;

import android.graphics.Typeface;

public final class FontRequestWorker {
    /** A font request's outcome: resultCode 0 with the typeface, or a failure code. */
    public static final class TypefaceResult {
        public final Typeface typeface;
        public final int resultCode;

        public TypefaceResult(Typeface typeface, int resultCode) {
            this.typeface = typeface;
            this.resultCode = resultCode;
        }
    }
}

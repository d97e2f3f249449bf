/*
 * Checks that CallbackDispatcher delivers font results by posting them to its handler rather than
 * calling the callback directly. Nothing is heard until Robolectric's paused main looper is idled.
 * Then both results arrive in dispatch order: a typeface for success and the reason code for
 * failure.
 */
package app.fonts

import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import androidx.core.content.res.ResourcesCompat
import fontload.FontLoader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FontDispatchTest {
    @Test
    fun resultsReachListenerOnlyWhenLooperRuns() {
        val heard = mutableListOf<Any>()
        val request = FontLoader.Request(object : ResourcesCompat.FontCallback() {
            override fun onFontRetrieved(typeface: Typeface) { heard += typeface }
            override fun onFontRetrievalFailed(reason: Int) { heard += reason }
        })
        val dispatcher = CallbackDispatcher(request, Handler(Looper.getMainLooper()))
        dispatcher.dispatch(FontRequestWorker.TypefaceResult(Typeface.MONOSPACE, 0))
        dispatcher.dispatch(FontRequestWorker.TypefaceResult(null, 3))
        // Still empty because both results are only queued on the main looper.
        assertEquals(emptyList<Any>(), heard)
        shadowOf(Looper.getMainLooper()).idle()
        // The result with a typeface and code 0 reached onFontRetrieved; the one with a null
        // typeface and code 3 reached onFontRetrievalFailed with 3.
        assertEquals(listOf<Any>(Typeface.MONOSPACE, 3), heard)
    }
}

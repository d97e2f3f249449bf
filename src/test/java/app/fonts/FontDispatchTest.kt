package app.fonts

import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import fontload.FontLoader
import fontres.FontResources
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
        val request = FontLoader.Request(object : FontResources.FontCallback {
            override fun onTypefaceLoaded(typeface: Typeface) { heard += typeface }
            override fun onTypefaceFailed(reason: Int) { heard += reason }
        })
        val dispatcher = CallbackDispatcher(request, Handler(Looper.getMainLooper()))
        dispatcher.dispatch(FontRequestWorker.TypefaceResult(Typeface.MONOSPACE, 0))
        dispatcher.dispatch(FontRequestWorker.TypefaceResult(null, 3))
        assertEquals(emptyList<Any>(), heard)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<Any>(Typeface.MONOSPACE, 3), heard)
    }
}

/*
 * Checks the first screen's telemetry texts, unit cycling, VR mode toggling, overlay settings and
 * video sizing. OSD and screen-size updates are posted on EventBus and followed by a short idle
 * before anything is read. texts() returns the four telemetry fields in a fixed order: altitude,
 * distance, speed, vertical speed.
 */
package com.mibelio.litchi.vue

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.location.Location
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.SeekBar
import app.cardboard.MessageDispatcher
import app.cardboard.OsdData
import app.cardboard.PreviewRenderer
import cardboard.CardboardView
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import settings.Settings
import util.Globals

class FirstScreenTest : AppTest() {
    private fun texts() = first.binding!!.run { listOf(altitudeText, distanceText, speedText, verticalSpeedText).map { it.text.toString() } }

    /**
     * The horizontal components 3 and 4 give 5 m/s, shown as 18.0 km/h; velocityZ is the vertical
     * speed and 12.5 the distance.
     */
    private fun osd(altitude: Float, velocityZ: Float) = OsdData(3f, 4f, velocityZ, 7, 80, 90, 95, altitude, 12.5f,
        Location("t"), Location("t"), 0f, true, 125, 0.0)

    @Test
    fun startShowsTelemetryVrImageAndButton() {
        // Before any OSD the vertical speed text starts with a space where the arrow goes.
        assertEquals(listOf("A: 0.0m", "D: 0.0m", "S: 0.0km/h", " 0.0km/h"), texts())
        assertEquals(View.VISIBLE, first.binding!!.vrImg.visibility)
        assertEquals(View.VISIBLE, first.binding!!.fab.visibility)
        assertTrue(first.binding!!.container.getChildAt(0) is TextureView)
    }

    @Test
    fun tappingTelemetryCyclesAndStoresUnit() {
        EventBus.getDefault().post(FirstFragment.UPDATE_OSD(osd(100f, -2f)))
        idle(10)
        // velocityZ -2 shows as an upward arrow with 2 × 3.6 = 7.2 km/h.
        assertEquals(listOf("A: 100.0m", "D: 12.5m", "S: 18.0km/h", "⇡7.2km/h"), texts())
        first.binding!!.attitudeSpeedLy.performClick()
        // Each tap moves to the next unit: km/h and metres, then mph and feet (100 m ≈ 328.1 ft),
        // then m/s and metres.
        assertEquals(listOf("A: 328.1ft", "D: 41.0ft", "S: 11.2mph", "⇡4.5mph"), texts())
        first.binding!!.attitudeSpeedLy.performClick()
        assertEquals(listOf("A: 100.0m", "D: 12.5m", "S: 5.0m/s", "⇡2.0m/s"), texts())
        // The chosen unit is written to the settings preferences under "unit" at once.
        assertEquals(3, Settings.spf.getInt("unit", 0))
        close()
        // Setting Globals.unit before relaunching shows that launch reads the stored 3 back over
        // it.
        Globals.unit = 1
        launch()
        assertEquals(3, Globals.unit)
        first.binding!!.attitudeSpeedLy.performClick()
        // The cycle wraps from 3 back to 1.
        assertEquals(1, Globals.unit)
    }

    @Test
    fun vrImageAndMenuToggleVrMode() {
        first.binding!!.vrImg.performClick()
        // The display is rotated and the activity gets a landscape configuration, as on a turned
        // device.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(1)
        controller.configurationChange(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        idle(1100)
        val view = first.binding!!.container.getChildAt(0) as CardboardView
        assertTrue(view.controller.rendererAdapter.renderer is PreviewRenderer)
        assertEquals(View.VISIBLE, first.binding!!.overlayView.visibility)
        assertEquals(View.VISIBLE, first.binding!!.overlaySettingsView.visibility)
        assertEquals(View.GONE, first.binding!!.attitudeSpeedLy.visibility)

        val vrItem = activity.findViewById<View>(R.id.action_vr)
        assertTrue(vrItem.isShown)
        vrItem.performClick()
        idle(600)
        assertTrue(first.binding!!.container.getChildAt(0) is TextureView)
        assertEquals(null, first.cardboardView)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        assertEquals(View.GONE, first.binding!!.overlayView.visibility)
    }

    @Test
    fun overlaySettingsPanelChangesOverlay() {
        first.binding!!.vrImg.performClick()
        idle(1100)
        val panel = first.binding!!.overlaySettingsView
        (panel.getChildAt(0) as CheckBox).performClick()
        val bar = panel.getChildAt(1) as SeekBar
        // Progress 10 becomes a depth offset of 10 / 100 = 0.1.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 10, true)
        idle(10)
        assertFalse(OverlaySettings.getVisible())
        assertEquals(0.1f, OverlaySettings.getDepthOffset())
        val eyes = first.binding!!.overlayView
        assertEquals(View.GONE, eyes.getChildAt(0).visibility)
        // The left eye shifts by depth offset times half the overlay width, negated: -0.1 × width
        // / 2.
        assertEquals(-0.1f * eyes.width / 2, eyes.getChildAt(0).translationX)
    }

    @Test
    fun screenSizeChangeResizesVideoAndStatusSurvivesRecreation() {
        shadowOf(ShadowDisplay.getDefaultDisplay()).apply { setRealWidth(2400); setRealHeight(1080) }
        // A 16:9 video on a 2400x1080 screen is sized by height to 1920x1080.
        MessageDispatcher.videoWidth = 1280
        MessageDispatcher.videoHeight = 720
        EventBus.getDefault().post(MainActivity.ScreenSizeEvent())
        idle(10)
        assertEquals(1920 to 1080, first.videoView!!.layoutParams.run { width to height })

        // The connected status is posted before the activity is recreated; the fab staying hidden
        // afterwards shows the status outlives the fragment.
        EventBus.getDefault().post(FirstFragment.UPDATE_CONNECTION_STATUS(FirstFragment.STATUS_CONNECTED))
        controller.recreate()
        idle(600)
        EventBus.getDefault().post(FirstFragment.FabVisibilityEvent())
        idle(10)
        assertEquals(View.GONE, first.binding!!.fab.visibility)
    }

    @Test
    fun unitFormats() {
        // Unit 1 is metres and km/h, 2 is feet and mph (12.5 m ≈ 41.0 ft, 5 m/s ≈ 11.2 mph), 3 is
        // metres and m/s.
        val cases = mapOf(1 to listOf("12.5m", "18.0km/h"), 2 to listOf("41.0ft", "11.2mph"), 3 to listOf("12.5m", "5.0m/s"))
        cases.forEach { (unit, expected) ->
            Globals.unit = unit
            assertEquals(expected, listOf(Globals.formatDistance(12.5), Globals.formatSpeed(5.0)))
        }
    }

    @Test
    fun videoViewSizing() {
        shadowOf(ShadowDisplay.getDefaultDisplay()).apply { setRealWidth(2400); setRealHeight(1080) }
        EventBus.getDefault().post(MainActivity.ScreenSizeEvent())
        fun size(displayMode: Int, videoWidth: Int, videoHeight: Int): Pair<Int, Int> {
            first.displayMode = displayMode
            MessageDispatcher.videoWidth = videoWidth
            MessageDispatcher.videoHeight = videoHeight
            // Sizes the video view from displayMode, the dispatcher's static video size and the
            // screen size taken from the posted event.
            first.updateSurfaceViewSize()
            return first.videoView!!.layoutParams.run { width to height }
        }
        // 4:3 with black bars: a 16:9 box from the screen height
        assertEquals(1920 to 1080, size(0, 640, 480))
        // narrower than the screen: full height
        assertEquals(1440 to 1080, size(1, 640, 480))
        // wider than the screen: full width
        assertEquals(2400 to 800, size(1, 2400, 800))
    }
}

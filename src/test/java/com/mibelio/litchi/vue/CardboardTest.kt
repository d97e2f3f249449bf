/*
 * Exercises the cardboard VR view inside the app: stored device and phone params, head tracking
 * from simulated gyroscope and accelerometer events, the renderer adapter's setup, modes and
 * shutdown, and the rules for touches on the settings button. Helpers build sensor events on
 * shadowed sensors, read the tracker's 4x4 head matrix, and wait for the GL thread by queuing a
 * latch countdown on it. vr() enters VR mode through the first screen; tests that only need the
 * view build a CardboardView directly.
 */
package com.mibelio.litchi.vue

import android.content.Intent
import android.content.pm.*
import android.hardware.Sensor.TYPE_ACCELEROMETER as ACC
import android.hardware.Sensor.TYPE_GYROSCOPE as GYRO
import android.location.Location
import android.os.Environment
import android.view.*
import app.cardboard.*
import cardboard.*
import cardboard.sensors.HeadTracker
import cardboard.tracking.HeadTransform
import java.io.File
import java.util.concurrent.*
import javax.microedition.khronos.egl.EGLConfig
import kotlin.math.*
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

class CardboardTest : AppTest() {
    private val sm get() = activity.getSystemService(android.hardware.SensorManager::class.java)
    // Column-major 4x4 identity: indices 0, 5, 10 and 15 are 1, all others 0.
    private val id = FloatArray(16) { if (it % 5 == 0) 1f else 0f }
    // One second in nanoseconds, the unit of sensor event timestamps.
    private val s = 1_000_000_000L

    private fun ev(type: Int, t: Long, vararg v: Float) =
        SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(v).setTimestamp(t).build()

    private fun head(t: HeadTracker) = FloatArray(16).also { t.getLastHeadView(it, 0) }

    // Returns only after the GL thread has reached the queued countdown, so work queued there
    // before it has run; fails after 5 s.
    private fun awaitGl(v: CardboardView) = CountDownLatch(1).let { l -> v.queueEvent { l.countDown() }; assertTrue(l.await(5, TimeUnit.SECONDS)) }

    private fun touch(v: CardboardView, action: Int, inButton: Boolean = true) = v.controller.uiLayer.settingsButtonRect.run {
        // k scales the touch point: 1 hits the exact center of the settings button's rectangle, 0
        // moves it to (0, 0), which these tests count as outside the button.
        val k = if (inButton) 1f else 0f
        v.onTouchEvent(MotionEvent.obtain(0, 0, action, k * exactCenterX(), k * exactCenterY(), 0))
    }

    private fun vr(): CardboardView {
        // Both sensors must exist in the shadow sensor manager before VR mode starts, or there is
        // nothing for the tracker to listen to.
        listOf(ACC, GYRO).forEach { shadowOf(sm).addSensor(ShadowSensor.newInstance(it)) }
        first.binding!!.vrImg.performClick()
        idle(1100)
        return first.cardboardView!!
    }

    @Test
    fun vrViewTakesStoredParamsTracksHeadAndShutsDown() {
        val dir = File(Environment.getExternalStorageDirectory(), "Cardboard").apply { mkdirs() }
        // Four field-of-view angles are stored; index 1, 35, is the one checked below.
        File(dir, "current_device_params").writeText("interpupillary_distance=0.064\nfield_of_view=30,35,40,45")
        File(dir, "phone_params").writeText("width=1000\nheight=500")
        val v = vr()
        val a = v.controller.rendererAdapter
        val t = v.controller.headTracker
        awaitGl(v)
        assertEquals(listOf(35f, 1000, 500, 0.064f),
            listOf(v.cardboardDeviceParams.fieldOfView[1], v.screenParams.width, v.screenParams.height, a.hmd.deviceParams.interpupillaryDistance))
        val p = t.sensorProvider
        val thread = p.looper.thread
        assertTrue(listOf(ACC, GYRO).all { shadowOf(sm).hasListener(p.sensorEventListener, sm.getDefaultSensor(it)) })
        // Two gyro events half a second apart at 2 rad/s about y integrate to 1 radian, so element
        // 8 of the head view is -sin(1).
        listOf(s, 3 * s / 2).forEach { shadowOf(sm).sendSensorEventToListeners(ev(GYRO, it, 0f, 2f, 0f)) }
        assertEquals(-sin(1f), head(t)[8], 1e-5f)
        // a new start resets the tracker
        v.onPause()
        // Pausing ends the tracker's sensor thread and unregisters its listeners; the join waits
        // for the thread to finish before both are checked.
        thread.join(5000)
        assertFalse(thread.isAlive || shadowOf(sm).listeners.any())
        v.onResume()
        assertArrayEquals(id, head(t), 0f)

        a.onSurfaceCreated(null, null)
        // The VR menu item leaves VR mode, after which the adapter is inactive and the tracker
        // stops.
        shadowOf(activity).clickMenuItem(R.id.action_vr)
        idle(600)
        assertFalse(a.rendererActive || t.tracking)
    }

    @Test
    fun previewRendererDrawsEyesAndHomeHeading() {
        val v = vr()
        val a = v.controller.rendererAdapter
        a.onSurfaceCreated(null, null)
        idle(10)
        // MessageDispatcher keeps its target Surface in a private static field, read by reflection
        // to check it was built on the first screen's texture.
        val target = MessageDispatcher::class.java.getDeclaredField("target").apply { isAccessible = true }.get(null) as Surface
        assertSame(first.surfaceTexture!!, shadowOf(target).surfaceTexture)

        // A 2001-pixel width splits unevenly: the left eye gets 1000 from x 0, the right eye 1001
        // from x 1000.
        a.onSurfaceChanged(null, 2001, 1000)
        listOf(s, 2 * s).forEach { v.controller.headTracker.onSensorChanged(ev(GYRO, it, 1f, 0f, 0f)) }
        val home = Location("h").apply { longitude = 0.001 } // due east: bearing 90, heading 30
        EventBus.getDefault().post(FirstFragment.UPDATE_OSD(OsdData(0f, 0f, 0f, 0, 0, 0, 0, 0f, 0f, home, Location("r"), 30f, false, 0, 0.0)))
        idle(10)
        a.onDrawFrame(null)
        idle(10)
        val h = head(v.controller.headTracker)
        assertArrayEquals(h, first.leftEye.state.headView, 0f)
        assertEquals(listOf(0, 0, 1000, 1000, 1000, 0, 1001, 1000),
            listOf(a.leftEye, a.rightEye).flatMap { it.viewport.run { listOf(x, y, width, height) } })
        // nothing stored: default 0.06 m between the eyes
        assertEquals(listOf(h[12] + 0.03f, h[12] - 0.03f), listOf(a.leftEye.eyeView[12], a.rightEye.eyeView[12]))
        assertEquals(80f, first.cameraFov)
        val eyes = first.binding!!.overlayView
        // The last child of each eye turns by bearing minus heading: 90 - 30 = 60 degrees.
        assertEquals(listOf(60, 60), (0..1).map { (eyes.getChildAt(it) as ViewGroup).run { getChildAt(childCount - 1).rotation.roundToInt() } })
    }

    @Test
    fun settingsButtonLaunchesConfigurationOrInstallDialog() {
        val v = CardboardView(activity)
        val fm = activity.fragmentManager
        // Both taps use this intent; the resolve infos registered for it decide what the touch
        // does.
        val i = Intent("com.google.vrtoolkit.cardboard.CONFIGURE")
        fun tap(pkg: String) {
            shadowOf(activity.packageManager).addResolveInfoForIntent(i,
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "C" } })
            touch(v, 0)
            touch(v, 1)
        }
        // With only an activity in "org.other" to handle the intent, the tap shows the install
        // dialog.
        tap("org.other")
        fm.executePendingTransactions()
        assertTrue(fm.findFragmentByTag("InstallCardboardDialog") is UiUtils.InstallCardboardDialog)
        tap("com.google.one")
        // After a second resolve info in "com.google.one" is added, the tap starts the configure
        // intent in that package with a VERSION extra.
        assertEquals(listOf(i.action, "com.google.one", "0.5.4"),
            shadowOf(activity).nextStartedActivity.run { listOf(action, component!!.packageName, getStringExtra("VERSION")) })
    }

    @Test
    fun settingsButtonPressRules() {
        val v = CardboardView(activity)
        var triggers = 0
        v.setOnCardboardTriggerListener { triggers++ }
        val u = v.controller.uiLayer
        fun press(action: Int, inButton: Boolean = true) = touch(v, action, inButton).let { u.pressed to u.settingsButton.color }
        // The settings button colours the test expects while highlighted and while not; pressed
        // and highlight are checked separately.
        val (on, off) = -12303292 to -3355444
        // 0 down, 1 up, 2 move, 3 cancel; dragged out: pressed, not highlighted
        assertEquals(listOf(true to on, true to off, false to off), listOf(press(0), press(2, false), press(1, false)))
        assertEquals(listOf(true to on, false to off), listOf(press(0), press(3)))
        // triggers: a press from outside, a tap on the button in mono mode or when disabled
        touch(v, 0, false)
        touch(v, 1)
        v.setVRModeEnabled(false)
        touch(v, 0)
        v.setVRModeEnabled(true)
        v.setSettingsButtonEnabled(false)
        touch(v, 0)
        v.convertTapIntoTrigger = false
        // With convertTapIntoTrigger off even a press from outside adds no trigger, so the count
        // stays at 3.
        touch(v, 0, false)
        assertEquals(3, triggers)
        activity.fragmentManager.executePendingTransactions()
        assertNull(activity.fragmentManager.findFragmentByTag("InstallCardboardDialog"))
    }

    @Test
    fun singleEyeRendererFlagsVrModeAndShutdown() {
        val v = CardboardView(activity)
        val calls = mutableListOf<Any>()
        v.setRenderer(object : CardboardView.SingleEyeRenderer {
            override fun onNewFrame(t: HeadTransform) { calls += "new" }
            override fun onDrawEye(e: Eye) { calls += e.viewport.width }
            override fun onFinishFrame(p: Viewport) { calls += "end" }
            override fun onSurfaceChanged(w: Int, h: Int) { calls += "size$w" }
            override fun onSurfaceCreated(c: EGLConfig?) { calls += "created" }
            override fun onRendererShutdown() { calls += "shutdown" }
        })
        val a = v.controller.rendererAdapter
        a.onSurfaceCreated(null, null)
        a.onSurfaceChanged(null, 100, 50)
        // In VR mode the 100-wide surface is drawn as two eyes of 50, logged as "new 50 50 end".
        a.onDrawFrame(null)
        // Leaving VR mode makes the adapter report a new size of the screen width and draw one eye
        // of that full width on the next frame.
        v.setVRModeEnabled(false)
        awaitGl(v)
        a.onDrawFrame(null)
        v.run {
            setVRModeEnabled(true); setDistortionCorrectionEnabled(false); setVignetteEnabled(false)
            setChromaticAberrationCorrectionEnabled(true); setRestoreGLStateEnabled(false); setDistortionCorrectionScale(0.5f)
        }
        awaitGl(v)
        // distortionEnabled comes from the adapter, the other five from its render settings;
        // scaleDirty is set by the scale change.
        assertEquals(listOf(false, false, true, false, 0.5f, true),
            a.renderSettings.run { listOf(a.distortionEnabled, vignette, chromaticAberration, restoreGlState, scale, scaleDirty) })
        // Adding and removing the view twice ends the log with one more size callback and a single
        // shutdown.
        repeat(2) { first.binding!!.container.run { addView(v); removeView(v) } }
        val w = v.screenParams.width
        assertEquals("created size100 new 50 50 end size$w new $w end size$w shutdown", calls.joinToString(" "))
    }

    @Test
    fun headTrackerTurnsTiltsRemovesBiasAndResets() {
        val v = CardboardView(activity)
        val t = v.controller.headTracker
        fun gyro(ts: Long, x: Float, y: Float = 0f) = t.onSensorChanged(ev(GYRO, ts, x, y, 0f))
        fun acc(y: Float, z: Float) = t.onSensorChanged(ev(ACC, 0, 0f, y, z))
        // a quarter turn left in 0.5 s; the neck model moves the eyes
        listOf(s, 3 * s / 2).forEach { gyro(it, 0f, PI.toFloat()) }
        // π rad/s for 0.5 s is a π/2 turn about y; the neck model puts 0.08 at indices 12 and 14,
        // the translation column.
        assertArrayEquals(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, -1f, 0f, 0f, 0f, 0.08f, 0f, 0.08f, 1f), head(t), 1e-5f)
        v.setNeckModelEnabled(false)
        // Without the neck model the translation's x part is 0.
        assertEquals(0f, head(t)[12], 0f)
        t.tracker.reset()
        assertArrayEquals(id, head(t), 0f)
        // lying flat: the first reading sets the tilt fully, later ones correct 1%
        acc(0f, 9.8f)
        assertEquals(1f, head(t)[6], 1e-5f)
        acc(9.8f, 0f)
        // Moving gravity from z to y is a π/2 change, and 1% of it is π/200, so element 5 becomes
        // sin(π/200).
        assertEquals(sin(PI / 200).toFloat(), head(t)[5], 1e-5f)
        // held still: the gyro reading becomes bias
        repeat(40) { acc(9.8f, 0f) }
        // Six seconds of 0.05 rad/s about x in 10 ms steps, while the accelerometer stays level,
        // give the bias estimate time to settle on that reading.
        repeat(600) { gyro(2 * s + it * s / 100, 0.05f) }
        for (on in listOf(true, false)) {
            v.setGyroBiasEstimationEnabled(on)
            t.tracker.reset()
            listOf(s, 2 * s).forEach { gyro(it, 0.05f) }
            // One second at 0.05 rad/s leaves x at 0.025 without bias estimation; with it the
            // learned bias cancels the reading and x stays 0.
            assertEquals(if (on) 0.0 else 0.025, t.tracker.x, 1e-3)
        }
    }
}

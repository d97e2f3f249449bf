/*
 * Hosts the app's screens and owns app-wide setup. onCreate binds the shared preferences into
 * Settings and loads the display unit into Globals before inflating the layout. A VR request sets
 * landscapeRequested, and the next configuration change turns that one-shot flag into a fixed
 * landscape orientation. Every configuration change, and the VR menu item, is broadcast on the
 * default EventBus for other components to act on.
 */
package com.mibelio.litchi.vue

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.Surface
import androidx.appcompat.app.AppCompatActivity
import org.greenrobot.eventbus.EventBus
import settings.Settings
import util.Globals

class MainActivity : AppCompatActivity() {

    // Set when VR mode asked for landscape; the next configuration change then locks it.
    var landscapeRequested = false

    /**
     * Carries no data; subscribers react to the configuration change by re-reading the screen size
     * themselves.
     */
    class ScreenSizeEvent()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Set before setContentView so that anything inflated from the layout that reads Settings
         * or Globals finds them already filled.
         */
        Settings.spf = getSharedPreferences("settings", MODE_PRIVATE)
        /**
         * A missing key falls back to 1, the metric setting in Globals.
         */
        Globals.unit = Settings.spf.getInt("unit", 1)
        setContentView(R.layout.activity_main)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (landscapeRequested) {
            // Cleared first, so only the first configuration change after a request locks the
            // orientation.
            landscapeRequested = false
            adjustForLandscape(this)
        }
        EventBus.getDefault().post(ScreenSizeEvent())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_vr) {
            // The item is consumed here; the toggle itself happens in whichever subscriber handles
            // LvrToggleEvent.
            EventBus.getDefault().post(FirstFragment.LvrToggleEvent())
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}

/**
 * Locks the current landscape rotation for VR mode.
 */
fun adjustForLandscape(activity: Activity) {
    val rotation = activity.windowManager.defaultDisplay.rotation
    // Only ROTATION_270 gives reverse landscape; every other rotation, including the portrait ones
    // 0 and 180, gives normal landscape. For example, a display at ROTATION_90 gets
    // SCREEN_ORIENTATION_LANDSCAPE.
    activity.requestedOrientation = if (rotation == Surface.ROTATION_270) {
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
    } else {
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }
}

/*
 * Gives each test a freshly set up MainActivity and closes it afterwards. first and second cast
 * whatever the navigation host shows now, so they throw if another screen is current. Time moves
 * only through idle, which advances the paused main looper's clock, and waitFor, which interleaves
 * real sleeps with idling until its condition holds.
 */
package com.mibelio.litchi.vue

import android.os.Looper
import androidx.navigation.fragment.NavHostFragment
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity for each test and destroys it after, so no old fragment keeps listening. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity get() = controller.get()
    val first get() = host().childFragmentManager.primaryNavigationFragment as FirstFragment
    val second get() = host().childFragmentManager.primaryNavigationFragment as SecondFragment

    @Before
    fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(600)
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
    }

    fun host() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets background threads work for up to [ms] real milliseconds until [done]. */
    fun waitFor(ms: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle(20)
        }
        // Checks once more after the loop, so a condition met on the final pass still passes and
        // only a real timeout fails.
        check(done()) { "timed out" }
    }
}

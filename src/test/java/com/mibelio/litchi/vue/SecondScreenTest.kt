/*
 * Tests the service list against a shadowed NsdManager: the first screen's button opens the list
 * and starts discovery for the stream type, found services of that type are resolved and listed by
 * name, losses remove them, and a tap returns to the first screen with the service. listService
 * acts as the network by calling the registered listeners by hand, idling after each call so the
 * screen's posts are handled.
 */
package com.mibelio.litchi.vue

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.view.View
import android.widget.ListView
import android.widget.TextView
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNsdManager

class SecondScreenTest : AppTest() {
    private val type = "_litchistream._tcp."
    private val nsd get() = shadowOf(activity.getSystemService(NsdManager::class.java)) as ShadowNsdManager
    private val list get() = activity.findViewById<ListView>(R.id.listview)

    private fun service(name: String, type: String = this.type, port: Int = 0) = NsdServiceInfo().apply {
        serviceName = name
        serviceType = type
        host = InetAddress.getLoopbackAddress()
        this.port = port
    }

    /** Opens the second screen and lists one service, found then resolved, as the network would. */
    private fun listService(service: NsdServiceInfo): NsdManager.DiscoveryListener {
        first.binding!!.fab.performClick()
        idle(10)
        // single() also fails if more than one discovery is running for the type.
        val discovery = nsd.getDiscoveryListeners(type)!!.single()
        discovery.onServiceFound(service)
        idle(10)
        // The screen must have asked to resolve this service, otherwise there is no resolve
        // listener and the !! throws.
        nsd.getResolveListeners(service)!!.single().onServiceResolved(service)
        idle(10)
        return discovery
    }

    @Test
    fun buttonOpensListThatDiscoversUntilLeft() {
        first.binding!!.fab.performClick()
        idle(10)
        assertEquals(1, nsd.getDiscoveryListeners(type)!!.size)
        activity.onBackPressedDispatcher.onBackPressed()
        idle(10)
        // Leaving the list stops discovery, so no listener stays registered for the type.
        assertTrue(nsd.getDiscoveryListeners(type).isNullOrEmpty())
    }

    @Test
    fun foundServiceIsResolvedAndListedOtherTypeIgnored() {
        val discovery = listService(service("drone"))
        assertEquals("drone", (list.getChildAt(0) as TextView).text.toString())
        val other = service("printer", "_ipp._tcp.")
        discovery.onServiceFound(other)
        idle(10)
        // A service of another type is never resolved, so no resolve listener exists for it.
        assertTrue(nsd.getResolveListeners(other).isNullOrEmpty())
        assertEquals(1, list.adapter.count)
    }

    @Test
    fun lostServiceLeavesListUnknownOneChangesNothing() {
        val discovery = listService(service("drone"))
        // A loss for a name not in the list changes nothing; below, a new info with the listed
        // name removes the entry, so losses are not matched by object identity.
        discovery.onServiceLost(service("other"))
        idle(10)
        assertEquals(1, list.adapter.count)
        discovery.onServiceLost(service("drone"))
        idle(10)
        assertEquals(0, list.adapter.count)
        // a loss reported after the list is left is dropped
        activity.onBackPressedDispatcher.onBackPressed()
        idle(10)
        // Must not throw although the list screen is gone.
        discovery.onServiceLost(service("drone"))
    }

    @Test
    fun tappingServiceReturnsToFirstScreenWhichConnects() {
        // A loopback server on a free port, with a backlog of one, receives the connection the
        // first screen opens.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            listService(service("drone", port = server.localPort))
            list.performItemClick(list.getChildAt(0), 0, 0)
            idle(10)
            assertEquals(R.id.FirstFragment, host().navController.currentDestination!!.id)
            // Returning pops the list screen, so the back stack is empty.
            assertEquals(0, host().childFragmentManager.backStackEntryCount)
            // The service argument is cleared once the first screen has read it.
            assertNull(first.arguments!!.get("service"))
            server.soTimeout = 5000
            // accept waits up to 5 s for the first screen's connection and closes it at once,
            // which ends the task.
            server.accept().close()
            // The task's closing events must reach the screen before the test ends.
            waitFor { first.binding!!.fab.visibility == View.VISIBLE }
        }
    }
}

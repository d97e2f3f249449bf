/*
 * Drives the first screen's telemetry connection against a local ServerSocket. open() navigates to
 * the list and back with the server as the service argument, which starts a ServiceConnectorThread
 * running a TelemetryConnectionTask for that fragment. Tests then write packets built by
 * StreamPeer, type 1 OSD from the stub properties and type 2 INFO with three little-endian ints,
 * and wait for the screen to show them. end() closes the server and joins the task so its last
 * events are delivered before the activity is destroyed.
 */
package com.mibelio.litchi.vue

import android.graphics.SurfaceTexture
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.cardboard.MessageDispatcher
import app.cardboard.TelemetryConnectionTask
import connection.ServiceConnectorThread
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Properties
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowMediaCodec
import stubs.StreamPeer

class TelemetryTest : AppTest() {
    /**
     * Loopback, a free port and a backlog of one; JUnit builds a new instance for each test, so
     * every test has its own server.
     */
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    private val props = Properties().apply { File("stubs/osd.properties").reader().use { load(it) } }
    /**
     * One complete OSD packet of type 1, reused whole or split by several tests.
     */
    private val osd = StreamPeer.packet(1, StreamPeer.osd(props))

    private lateinit var task: Thread

    /** Lets the task end and delivers its last events: EventBus stops delivering if one is left queued. */
    @After
    fun end() {
        server.close()
        if (::task.isInitialized) task.join(5000)
        idle(10)
    }

    /** Opens the first screen with the service on [server], as the service list does, and finds the task's thread. */
    private fun open() {
        val nav = host().navController
        nav.navigate(R.id.action_FirstFragment_to_SecondFragment)
        idle(10)
        val info = NsdServiceInfo().apply { hostAddresses = listOf(server.inetAddress); port = server.localPort }
        nav.navigate(R.id.action_SecondFragment_to_FirstFragment, Bundle().apply { putParcelable("service", info) })
        idle(600)
        // Picks the connector thread whose task belongs to this fragment, so a thread from another
        // fragment is never taken; first() throws if none has started.
        task = Thread.getAllStackTraces().keys.first { ((it as? ServiceConnectorThread)?.block as? TelemetryConnectionTask)?.fragment === first }
    }

    /**
     * An INFO packet of type 2: three little-endian ints, which show up in that order in modes(),
     * e.g. info(5, 5, 5) gives [5, 5, 5].
     */
    private fun info(vararg v: Int) = StreamPeer.packet(2, ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).apply { v.forEach { putInt(it) } }.array())
    private fun int(v: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()
    private fun modes() = first.run { listOf(displayMode, videoType, aspectMode) }
    private fun Socket.send(bytes: ByteArray) = getOutputStream().run { write(bytes); flush() }

    @Test
    fun peerStreamConnectsFillsTextsSizesVideoAndEnds() {
        shadowOf(ShadowDisplay.getDefaultDisplay()).apply { setRealWidth(2400); setRealHeight(1080) }
        var decoded = 0
        // Counts calls of the copying decoder, showing that frames of the sample reached
        // MediaCodec.
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> decoded++; output.put(input) })
        MessageDispatcher.videoWidth = 1280
        MessageDispatcher.videoHeight = 720
        open()
        assertEquals(View.GONE, first.binding!!.fab.visibility)
        first.displayMode = 0 // 4:3 with black bars until INFO says otherwise
        val texture = SurfaceTexture(1)
        first.videoView!!.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, 2400, 1080)
        // displayMode 0 gives the 16:9 box from the screen height: 1080 × 16 / 9 = 1920.
        assertEquals(1920 to 1080, first.videoView!!.layoutParams.run { width to height })

        // StreamPeer serves the sample video, the OSD and INFO with modes 1, 2, 3, then the
        // connection ends and the fab comes back.
        val peer = thread { StreamPeer(server, File("stubs/sample.h264").readBytes(), props, 1, 2, 3).run() }
        waitFor { first.binding!!.fab.visibility == View.VISIBLE }
        task.join(5000)
        peer.join(5000)
        // Frames are handled on the dispatcher's own video looper, which is idled apart from the
        // main one.
        shadowOf(MessageDispatcher.videoHandler.looper).idle()
        idle(10)
        assertEquals(listOf(1, 2, 3), modes())
        val b = first.binding!!
        assertEquals(listOf("A: 42.5m", "D: 120.3m", "S: 18.0km/h", "⇡5.4km/h"),
            listOf(b.altitudeText, b.distanceText, b.speedText, b.verticalSpeedText).map { it.text.toString() })
        // The sample's stream gives 160x120, which replaces the 1280x720 set before.
        assertEquals(160 to 120, NativeHelper.width to NativeHelper.height)
        assertTrue(decoded > 0)
        assertEquals(160 to 120, MessageDispatcher.videoWidth to MessageDispatcher.videoHeight)
        // a 4:3 picture without black bars fills the screen height
        assertEquals(1440 to 1080, first.videoView!!.layoutParams.run { width to height })
        // shown only on a change from status 2 (connected) to 0
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, "Connection ended", View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, found.size)
        // the view may release the texture, and the dispatcher releases the Surface it decoded onto
        val surface = MessageDispatcher::class.java.getDeclaredField("target").apply { isAccessible = true }.get(null) as Surface
        assertTrue(first.videoView!!.surfaceTextureListener!!.onSurfaceTextureDestroyed(texture))
        assertFalse(surface.isValid)
    }

    @Test
    fun osdInVrModeFillsOverlay() {
        open()
        first.binding!!.vrImg.performClick()
        idle(1100)
        // The peer sends one OSD and closes, which ends the task; after the join its events wait
        // only for the idle.
        server.accept().use { it.send(osd) }
        task.join(5000)
        idle(10)
        val eye = first.binding!!.overlayView.getChildAt(1) as ViewGroup
        // The overlay reads 18.8 km/h where the screen text of the same OSD reads 18.0 km/h.
        assertEquals("A: 42.5m  D: 120.3m  S: 18.8km/h\nGPS: 12  BAT: 87%  ↑ 95% ↓ 90%", (eye.getChildAt(0) as TextView).text.toString())
        assertEquals("2:05", (eye.getChildAt(2) as TextView).text.toString())
        assertEquals(View.VISIBLE, eye.getChildAt(3).visibility)
    }

    @Test
    fun invalidSizesClearBufferAndSplitOrJoinedPacketsArrive() {
        open()
        server.accept().use { peer ->
            // size 0, then one past the 512000-byte buffer: the rest of that read is dropped
            peer.send(info(5, 5, 5) + int(0) + osd)
            // The modes from the INFO ahead of the invalid size still apply.
            waitFor { modes() == listOf(5, 5, 5) }
            peer.send(info(6, 6, 6) + int(512000 - 3) + osd)
            waitFor { modes() == listOf(6, 6, 6) }
            // Only the first 9 bytes of the OSD: the task keeps them in inData and shows no OSD
            // yet.
            peer.send(osd.copyOf(9))
            waitFor { first.inData.position() == 9 }
            idle(10)
            assertNull(first.osdData)
            // The rest of the OSD and a whole INFO in one write: both packets complete and apply.
            peer.send(osd.copyOfRange(9, osd.size) + info(7, 7, 7))
            waitFor { modes() == listOf(7, 7, 7) && first.osdData?.altitude == 42.5f }
        }
    }

    @Test
    fun shortPacketsDroppedAloneAndUnknownTypeEndsTask() {
        open()
        server.accept().use { peer ->
            peer.send(StreamPeer.packet(1, ByteArray(80)) + StreamPeer.packet(2, ByteArray(11)) + info(5, 5, 5))
            waitFor { modes() == listOf(5, 5, 5) }
            idle(10)
            assertNull(first.osdData)
            val crashes = Thread.getDefaultUncaughtExceptionHandler()
            var escaped: Throwable? = null
            // Catches any exception that would end the task's thread, to show the unknown type
            // ends it without one.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> escaped = e }
            // Type 3 is unknown: the task stops, and the INFO after it is never applied, so the
            // modes stay 5, 5, 5.
            peer.send(StreamPeer.packet(3, ByteArray(4)) + info(6, 6, 6))
            task.join(5000)
            Thread.setDefaultUncaughtExceptionHandler(crashes)
            assertFalse(task.isAlive)
            assertNull(escaped)
            // the task closed its side and forgot the socket
            peer.soTimeout = 5000
            // read returns -1 only once the task has closed its end of the socket.
            assertEquals(-1, peer.getInputStream().read())
            assertNull(first.socket)
        }
        idle(10)
        assertEquals(listOf(5, 5, 5), modes())
        // status 0 brings the button back
        assertEquals(View.VISIBLE, first.binding!!.fab.visibility)
    }

    @Test
    fun spsGivesPictureSize() {
        fun size(sps: String): Pair<Int, Int> {
            // Builds one buffer of a start code, a header byte and the given payload, closed by
            // another start code, parsed over its full length.
            val nal = "00 00 00 01 67 $sps 00 00 00 01".split(" ").map { it.toInt(16).toByte() }.toByteArray()
            // parse leaves the size in NativeHelper's width and height instead of returning it.
            NativeHelper.parse(nal, nal.size)
            return NativeHelper.width to NativeHelper.height
        }
        // High 4:2:0 with a scaling list, POC type 1 (an offset with emulation-prevention bytes),
        // fields (2 x 34 x 16 = 1088 lines), cropped by 2 x 2 x 2 lines at the bottom
        assertEquals(1920 to 1080, size("64 00 28 ad 84 40 50 00 00 03 02 00 00 03 02 44 20 a0 3c 02 27 ed"))
        // High 4:4:4 with separate planes: 352 x 256 cropped by one sample on each side
        assertEquals(350 to 254, size("f4 00 1e 93 9b 40 b0 43 a4 92"))
    }
}

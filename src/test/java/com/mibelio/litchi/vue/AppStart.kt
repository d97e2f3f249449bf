/*
 * Runs the real MainActivity as a start of the app, then prints every shown non-empty text and
 * saves a PNG of the whole window. With the peer property it first acts as device and network: a
 * decoder that copies input to output, a SurfaceTexture handed to the video view, the service list
 * opened, one service reported found and then resolved to the given host and port, and its row
 * tapped. Each of these steps is followed by run(1), so the screen reacts before the next one.
 */
package com.mibelio.litchi.vue

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.net.InetAddress
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowNsdManager

/**
 * The app's start: `mvn -B test -Dtest=AppStart [-Dseconds=N] [-Dpeer=HOST:PORT]`. It runs the
 * real MainActivity, prints the texts the first screen shows and saves target/screen.png. With a
 * peer it plays the network's and the device's part: a pass-through video decoder, the video
 * view's SurfaceTexture, and the service announced through NSD (found, then resolved) and tapped.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {
    @Test
    fun start() {
        val peer = System.getProperty("peer")
        if (peer != null) {
            ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(512000, 512000) { input, output -> output.put(input) })
            first.videoView!!.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(1), 1920, 1080)
            first.binding!!.fab.performClick()
            run(1)
            val nsd = shadowOf(activity.getSystemService(NsdManager::class.java)) as ShadowNsdManager
            val service = NsdServiceInfo().apply { serviceName = "peer"; serviceType = "_litchistream._tcp." }
            // Every discovery listener registered for the type gets the find, so whichever screen
            // started discovery is the one that asks to resolve it.
            nsd.getDiscoveryListeners(service.serviceType)!!.forEach { it.onServiceFound(service) }
            run(1)
            // substringBeforeLast keeps a host that holds colons whole: "::1:8000" gives host
            // "::1" and port 8000.
            service.host = InetAddress.getByName(peer.substringBeforeLast(':'))
            service.port = peer.substringAfterLast(':').toInt()
            nsd.getResolveListeners(service)!!.forEach { it.onServiceResolved(service) }
            run(1)
            val list = activity.findViewById<ListView>(R.id.listview)
            list.performItemClick(list.getChildAt(0), 0, 0)
        }
        run((System.getProperty("seconds") ?: "3").toInt())
        val root = activity.window.decorView
        print(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Each second is ten rounds of a real 100 ms sleep and 100 ms of main-looper time, so
     * background threads and the UI posts they make both advance; run(3) takes about three real
     * seconds.
     */
    private fun run(seconds: Int) = repeat(seconds * 10) {
        Thread.sleep(100)
        idle(100)
    }

    private fun print(view: View) {
        // isShown is false under any hidden ancestor, so returning here drops whole hidden
        // subtrees from the printout.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println("screen: " + view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it)) }
    }
}

/*
 * Shows a video stream on a TextureView, sizes that view from the real screen size and the video's
 * ratio, and switches between VR and flat display. onCreateView inflates the binding and restores
 * the connection status. onViewCreated registers with EventBus, builds a main-looper Handler,
 * reads the screen size, calls NativeHelper.init and, if a service argument is present, starts a
 * telemetry connection thread. The surface texture callbacks hand a Surface to MessageDispatcher
 * and start or stop it. EventBus handlers update connection status, OSD data and layout;
 * onDestroyView undoes the registration and releases NativeHelper.
 */
package com.mibelio.litchi.vue

import android.content.pm.ActivityInfo
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import cardboard.CardboardView
import com.mibelio.litchi.vue.databinding.FragmentFirstBinding
import com.google.android.material.snackbar.Snackbar
import connection.ServiceConnectorThread
import gl.EyeView
import gl.PreviewState
import gl.ShaderProgram
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.cardboard.FragmentTask
import app.cardboard.MessageDispatcher
import app.cardboard.OsdData
import app.cardboard.OverlayUpdater
import app.cardboard.RecenterClickListener
import app.cardboard.TelemetryConnectionTask
import app.cardboard.UnitOrNavClickListener
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Implements SurfaceTextureListener so the TextureView's surface lifecycle drives
 * MessageDispatcher start and stop in the callbacks near the end.
 */
class FirstFragment : Fragment(), TextureView.SurfaceTextureListener {

    @JvmField var binding: FragmentFirstBinding? = null
    /**
     * Set in onViewCreated; scheduleSurfaceRefresh and setVrMode use it, so calling either earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var handler: Handler

    @JvmField var videoView: TextureView? = null
    private var videoRenderer: ShaderProgram? = null
    @JvmField var surfaceTexture: SurfaceTexture? = null
    private val viewMatrix = FloatArray(16)
    @JvmField var cardboardView: CardboardView? = null
    private var lastUpdateTime = 0L

    private var isConnected = false
    @JvmField var isVrMode = false
    private val sensorFusion = PreviewState()
    /**
     * Both eyes are built on the same PreviewState instance, so they share one state.
     */
    val leftEye = EyeView(sensorFusion)
    val rightEye = EyeView(sensorFusion)
    private val projectionMatrix = FloatArray(16)
    private var lastVideoWidth = 0
    private var lastVideoHeight = 0

    private var frameCounter = 0
    @JvmField var cameraFov = 0f
    @JvmField var osdData: OsdData? = null

    /**
     * Pixel size from getRealSize, set in onViewCreated and on ScreenSizeEvent, and read by
     * updateSurfaceViewSize.
     */
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0

    //video render parameters
    @JvmField var displayMode = 1
    /**
     * Together with displayMode, these pick the ratio case in updateSurfaceViewSize.
     */
    @JvmField var videoType = 0
    @JvmField var aspectMode = 0


    // Socket connection
    @JvmField var socket: Socket? = null
    @JvmField var socketInput: BufferedInputStream? = null
    @JvmField var socketOutput: BufferedOutputStream? = null
    /**
     * 512000-byte heap buffer in little-endian order, allocated once per fragment instance.
     */
    @JvmField val inData = ByteBuffer.allocate(512000).order(ByteOrder.LITTLE_ENDIAN)

    /**
     * Holds one of the companion STATUS constants; saved under statusKey and restored in
     * onCreateView.
     */
    private var connectionStatus = STATUS_DISCONNECTED
    @JvmField val logTag = "FirstFragment"
    private val statusKey = "CONNECTION_STATUS"

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d(logTag, "onDestroyView")
        // Pairs with the register call in onViewCreated; after binding is cleared, handlers reach
        // views only through safe calls.
        EventBus.getDefault().unregister(this)
        NativeHelper.release()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        Log.d(logTag, "onViewCreated")
        EventBus.getDefault().register(this)
        // Runnables posted here run on the activity's main thread.
        handler = Handler(requireActivity().mainLooper)


        val display = requireActivity().windowManager.defaultDisplay
        val size = Point()
        display.getRealSize(size) // Get the real size of the screen
        screenWidth = size.x
        screenHeight = size.y
        Log.d(logTag, "screen size: $screenWidth x $screenHeight")

        NativeHelper.init()


        // Needs handler, which is assigned just above.
        scheduleSurfaceRefresh()
        binding!!.attitudeSpeedLy.setOnClickListener(UnitOrNavClickListener(this, 0))
        binding!!.vrImg.setOnClickListener(RecenterClickListener(this))
        binding!!.fab.setOnClickListener(UnitOrNavClickListener(this, 1))

        refreshOnUiThread()

        // The argument is removed after use, so a recreated view of the same fragment does not
        // start a second connection; the CONNECTING status makes the FabVisibilityEvent posted
        // below hide the FAB.
        val service = arguments?.get("service")
        if (service !== null) {
            connectionStatus = STATUS_TELEMETRY_CONNECTING
            val connectionTask = TelemetryConnectionTask(service as NsdServiceInfo, this)
            ServiceConnectorThread(connectionTask).start()
            arguments?.remove("service")
        }

        // Updates the FAB visibility for the current connection status

        EventBus.getDefault().post(FabVisibilityEvent())
    }

    /**
     * Picks a ratio case, then sets the TextureView's width and height. aspectMode 0 with
     * videoType 0 gives case 0, aspectMode 2 with videoType 0 gives case 2, anything else gives
     * case 1; displayMode 0 sets hasBlackBars.
     */
    fun updateSurfaceViewSize() {
        Log.d(logTag, "updateSurfaceViewSize called with size: $screenWidth x $screenHeight")
        var width = screenWidth
        var height = screenHeight
        var videoRatioType = 1
        if (aspectMode == 0 && videoType == 0) {
            videoRatioType = 0
        } else if (aspectMode == 2 && videoType == 0) {
            videoRatioType = 2
        } else {
            videoRatioType = 1
        }
        val hasBlackBars = displayMode == 0
        val ratioLabel = when (videoRatioType) {
            1 -> "16:9"
            2 -> "3:2"
            else -> "4:3"
        }
        val orientation = "landscape"
        Log.d(logTag, "videoRatioType: %s, hasBlackBars: %d, orientation: %s".format(ratioLabel, if (hasBlackBars) 1 else 0, orientation))
        // Case 0 with bars keeps full height and forces 16:9 width, e.g. height 1080 gives width
        // 1920.
        if (videoRatioType == 0 && hasBlackBars) {
            width = (screenHeight * (16 / 9.0f)).toInt()
        } else {
            // Otherwise fits by the decoder's ratio: on a 2400x1080 screen (2.22) a 1280x720 video
            // (1.78) gets width 1080*1.78=1920; on 1920x1080, a 2000x800 video (2.5) gets height
            // 1920/2.5=768. A videoHeight of 0 makes the ratio infinite or NaN, both of which
            // reach the else branch and give height 0.
            val ratio = MessageDispatcher.videoWidth * 1.0f / MessageDispatcher.videoHeight
            // Fit the video into the screen while keeping its ratio
            if (ratio < screenWidth * 1.0f / screenHeight) {
                width = (screenHeight * ratio).toInt()
            } else {
                height = (1.0f / ratio * screenWidth).toInt()
            }
        }
        // With no videoView, params is null and the whole layout update is skipped.
        var params = videoView?.layoutParams
        params?.width = width
        params?.height = height
        videoView?.setLayoutParams(params)
        videoView?.setRotation(0.0f) // Reset rotation to 0
    }

    // variant will enable VR mode or traditional Surface View mode
    fun setVrMode(variant:Boolean){
        // Set first because scheduleSurfaceRefresh at the end chooses its task from this flag.
        isVrMode=variant
        // Stops MessageDispatcher before the posted tasks run.
        MessageDispatcher.stop()
        handler.post(OverlayUpdater(this, 0))
        // cardboardView is paused, and its task posted, only when it exists.
        cardboardView?.let {
            it.onPause()
            handler.post(FragmentTask(this, 0))
        }
        if(videoView!=null){
           handler.post(OverlayUpdater(this, 1))
        }
        scheduleSurfaceRefresh()
    }

    fun toggleOrientation(){
        // The visibility is derived from isVrMode before setVrMode flips it, so these views turn
        // VISIBLE on the branch that leaves VR and GONE on the branch that enters it.
        val vrUiVisibility = if (isVrMode) View.VISIBLE else View.GONE
        binding?.vrImg?.visibility = vrUiVisibility
        binding?.attitudeSpeedLy?.visibility = vrUiVisibility

        if(isVrMode)
        {

            activity?.requestedOrientation  = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            setVrMode(false)

        }
        else
        {

            // At rotation 0 or 180, landscape is requested from the sensor and MainActivity is
            // flagged; at 90 or 270, adjustForLandscape is called directly.
            val isRotation90:Boolean = activity?.getWindowManager()?.getDefaultDisplay()?.getOrientation() == Surface.ROTATION_90;
            if (!isRotation90 && activity?.getWindowManager()?.getDefaultDisplay()?.getOrientation() != Surface.ROTATION_270) {
                (activity as MainActivity).landscapeRequested = true
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else {
                activity?.let { adjustForLandscape(it) }
            }
            setVrMode(true)

        }

    }

    /**
     * RefreshEvent, FabVisibilityEvent and LvrToggleEvent carry no data and act only as triggers.
     */
    class RefreshEvent()

    /**
     * Carries one of the companion STATUS constants.
     */
    data class UPDATE_CONNECTION_STATUS(val status: Int)

    class FabVisibilityEvent()

    class LvrToggleEvent()

    @Subscribe(priority = 0, sticky = false, threadMode = ThreadMode.MAIN)
    fun onEventMainThread(update: RefreshEvent) {
        /**
         * Reapplies OverlaySettings visibility and depth offset and clears the overlay text.
         */
        binding?.overlayView?.setEyesVisibility(if (OverlaySettings.getVisible()) View.VISIBLE else View.GONE)
        binding?.overlayView?.setDepthOffset(OverlaySettings.getDepthOffset())
        binding?.overlayView?.setText("")
    }

    /**
     * Rereads the real screen size before relaying out, since rotation or window changes alter it.
     */
    @Subscribe(priority = 0, sticky = false, threadMode = ThreadMode.MAIN)
    fun onEventMainThread(update: MainActivity.ScreenSizeEvent) {
        val display = requireActivity().windowManager.defaultDisplay
        val size = Point()
        display.getRealSize(size) // Get the real size of the screen
        screenWidth = size.x
        screenHeight = size.y
        Log.d(logTag, "screen size: $screenWidth x $screenHeight")
        updateSurfaceViewSize()
    }


    @Subscribe(priority = 0, sticky = false, threadMode = ThreadMode.MAIN)
    fun onEventMainThread(lvr: LvrToggleEvent) {
        toggleOrientation()
    }

    /**
     * Connection status event handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UPDATE_CONNECTION_STATUS) {
        // The snackbar appears only on a CONNECTED to DISCONNECTED change; a failed attempt from
        // CONNECTING shows nothing. The status is stored in every case.
        if (event.status == STATUS_DISCONNECTED) {
            if (connectionStatus == STATUS_CONNECTED) {
                binding?.fab?.let {
                    Snackbar.make(
                        it,
                        "Connection ended",
                        Snackbar.LENGTH_INDEFINITE
                    ).show()
                }
            }
        }
        connectionStatus = event.status
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: FabVisibilityEvent) {
        // The FAB is visible only while disconnected.
        binding?.fab?.visibility = if (connectionStatus == STATUS_DISCONNECTED) View.VISIBLE else View.GONE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UPDATE_OSD) {
        // Stores the latest OSD data before the refresh task reads it.
        osdData = event.osd
        refreshOnUiThread()
    }

    data class UPDATE_OSD(val osd: OsdData)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageDispatcher.VideoReadyEvent) {
        /**
         * Relays out once MessageDispatcher reports the video dimensions that the ratio math
         * reads.
         */
        updateSurfaceViewSize()

    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        if (savedInstanceState != null) {
            // Keeps the current value if the key is absent.
            connectionStatus = savedInstanceState.getInt(statusKey, connectionStatus)
        }

        binding = FragmentFirstBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Read back in onCreateView on recreation.
        outState.putInt(statusKey, connectionStatus)
    }


    // Posts a delayed task that depends on the VR mode
    fun scheduleSurfaceRefresh() {
        val delayMs = 500L
        
        // After 500 ms, posts OverlayUpdater with 2 in VR mode or FragmentTask with 1 otherwise.
        handler.postDelayed(if (isVrMode) {
                OverlayUpdater(this, 2)
        } else {
            FragmentTask(this, 1)
        }, delayMs)
    }


    // Posts an update task to the UI thread
    fun refreshOnUiThread() {
        // Does nothing while the fragment is detached from an activity.
        activity?.runOnUiThread(OverlayUpdater(this, 3))
    }
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        updateSurfaceViewSize()
        // The Surface is set before start so MessageDispatcher has a target when it begins.
        MessageDispatcher.setSurface(Surface(surface))
        MessageDispatcher.start()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        // Only logs; the layout is not recomputed here.
        Log.d(logTag, "surface texture changed, is now: %d %d".format(width, height))
    }

    /**
     * Returning true tells TextureView to release the SurfaceTexture after this callback. Decoding
     * is stopped first, releasing the Surface made for it, so no frames go to a dying surface.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        Log.d(logTag, "onsurfacetexture destroyed")
        MessageDispatcher.stop()
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // Nothing to do here, but needed to implement the interface
    }

    /**
     * Connection states, stored in connectionStatus and carried by UPDATE_CONNECTION_STATUS.
     */
    companion object {
        const val STATUS_DISCONNECTED = 0
        const val STATUS_TELEMETRY_CONNECTING = 1
        const val STATUS_CONNECTED = 2
    }
}

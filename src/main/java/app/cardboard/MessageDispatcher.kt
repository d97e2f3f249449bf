/*
 * Owns one MediaCodec H.264 decoder that renders straight to a Surface, and the thread that feeds
 * it. Every public method locks the object, so none of them interleave. While no decoder exists,
 * decode calls start, so one appears on the first unit that arrives after a surface and
 * NativeHelper's SPS and PPS are all present.
 */
package app.cardboard

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface

import com.mibelio.litchi.vue.NativeHelper
import org.greenrobot.eventbus.EventBus
import java.nio.ByteBuffer

/**
 * Decodes the H.264 stream onto a Surface. videoHandler's thread runs NativeHelper.parse, which
 * hands each NAL unit to decode.
 */
object MessageDispatcher {
    /**
     * Messages sent here run on the started "video" thread, handled by ByteParseHandler.
     */
    @JvmField val videoHandler = HandlerThread("video").run {
        start()
        Handler(looper, ByteParseHandler)
    }

    // decoded picture size; 16:9 until the decoder reports one
    @JvmField var videoWidth = 1280
    @JvmField var videoHeight = 720

    private var codec: MediaCodec? = null
    private var target: Surface? = null
    private val info = MediaCodec.BufferInfo()

    @Synchronized
    fun setSurface(surface: Surface) {
        target = surface
    }

    // Replaces any decoder by one on the surface, once the SPS and PPS are known.
    @Synchronized
    fun start() {
        close()
        val surface = target ?: return
        val sps = NativeHelper.sps ?: return
        val pps = NativeHelper.pps ?: return
        val format = MediaFormat.createVideoFormat("video/avc", NativeHelper.width, NativeHelper.height)
        format.setByteBuffer("csd-0", ByteBuffer.wrap(sps))
        format.setByteBuffer("csd-1", ByteBuffer.wrap(pps))
        codec = MediaCodec.createDecoderByType("video/avc").apply {
            configure(format, surface, null, 0)
            start()
        }
    }

    // The surface may be about to go, so it is released and forgotten too.
    @Synchronized
    fun stop() {
        close()
        target?.release()
        target = null
    }

    private fun close() {
        codec?.run {
            stop()
            release()
        }
        codec = null
    }

    // Feeds one NAL unit (with start code) and renders the output that is ready.
    @Synchronized
    fun decode(nal: ByteArray) {
        if (codec == null) start()
        val c = codec ?: return
        // Waits up to 10 ms, since the argument is in microseconds; if no input buffer frees up in
        // that time, this unit is not queued.
        val index = c.dequeueInputBuffer(10000)
        if (index >= 0) {
            c.getInputBuffer(index)!!.put(nal)
            // Byte 4 is the NAL header after a four-byte start code, and its low five bits give
            // the type. For example 0x67 & 0x1f = 7 (SPS) and 0x68 gives 8 (PPS); both are marked
            // as codec config. 0x65 gives 5 and flag 0.
            val flags = if (nal[4].toInt() and 0x1f in 7..8) MediaCodec.BUFFER_FLAG_CODEC_CONFIG else 0
            c.queueInputBuffer(index, 0, nal.size, System.nanoTime() / 1000, flags)
        }
        while (true) {
            // Non-blocking. The loop drains every ready buffer, rendering each to the surface, and
            // stops on any other negative code such as try-again-later.
            val out = c.dequeueOutputBuffer(info, 0)
            if (out >= 0) {
                c.releaseOutputBuffer(out, true)
            } else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val f = c.outputFormat
                if (f.containsKey("crop-right")) {
                    // Crop bounds are inclusive: crop-left 0 and crop-right 1919 give 1920, and
                    // crop-bottom 1079 gives 1080 even when the coded height is 1088.
                    videoWidth = f.getInteger("crop-right") - f.getInteger("crop-left") + 1
                    videoHeight = f.getInteger("crop-bottom") - f.getInteger("crop-top") + 1
                } else {
                    videoWidth = f.getInteger(MediaFormat.KEY_WIDTH)
                    videoHeight = f.getInteger(MediaFormat.KEY_HEIGHT)
                }
                EventBus.getDefault().post(VideoReadyEvent())
            } else {
                break
            }
        }
    }

    class VideoReadyEvent
}

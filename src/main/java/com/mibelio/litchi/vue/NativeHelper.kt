/*
 * Rebuilds NAL units from video bytes that arrive in arbitrary chunks. parse appends each chunk to
 * one growing buffer, scans it for 00 00 01 start codes, and hands the bytes between two start
 * codes to unit. Trailing zero bytes are trimmed, a 4-byte start code is prefixed, SPS and PPS
 * units are kept, and every unit goes to MessageDispatcher.decode. For an SPS, readSize strips
 * emulation-prevention bytes and walks the Exp-Golomb fields with u, ue and se to derive the
 * cropped picture size. The buffer, cursors and bit reader are shared across calls, so parse and
 * init are synchronized and init must run before a new stream.
 */
package com.mibelio.litchi.vue

import app.cardboard.MessageDispatcher
import java.io.ByteArrayOutputStream

/**
 * Splits the joined video packets (H.264 Annex-B) into NAL units for MessageDispatcher. A unit is
 * handed on once the next start code arrives.
 */
object NativeHelper {
    // latest SPS and PPS (with a 4-byte start code) and the picture size in the SPS
    @JvmField var sps: ByteArray? = null
    /**
     * Updated on every SPS; until the first one arrives, width and height stay at whatever they
     * last held, starting at 0.
     */
    @JvmField var pps: ByteArray? = null
    @JvmField var width = 0
    @JvmField var height = 0

    // size bytes kept; the current unit starts at start (-1 before any), scanned up to pos
    private var buf = ByteArray(0)
    private var size = 0
    private var start = -1
    private var pos = 0

    /**
     * Bit-reader state for u, ue and se, valid only while readSize runs: the SPS payload without
     * emulation-prevention bytes, and the next bit index in it.
     */
    private var rbsp = ByteArray(0)
    private var bit = 0

    @Synchronized
    fun init() {
        buf = ByteArray(0)
        size = 0
        start = -1
        pos = 0
        sps = null
        pps = null
    }

    fun release() = init()

    @Synchronized
    fun parse(bytes: ByteArray, length: Int) {
        // Grows by doubling, or straight to the needed size if that is larger. For example, an
        // empty buffer receiving 100 bytes becomes 100 bytes long, and a later 30-byte chunk makes
        // it 200.
        if (size + length > buf.size) buf = buf.copyOf(maxOf(2 * buf.size, size + length))
        System.arraycopy(bytes, 0, buf, size, length)
        size += length
        // Stops two bytes short of the end, so a start code split across two chunks is found on
        // the next call.
        while (pos + 3 <= size) {
            if (buf[pos].toInt() == 0 && buf[pos + 1].toInt() == 0 && buf[pos + 2].toInt() == 1) {
                // The first start code only opens a unit; each later one closes the unit before
                // it. The last unit therefore stays buffered until the next start code arrives.
                if (start >= 0) unit(start, pos)
                pos += 3
                start = pos
            } else {
                pos++
            }
        }
        // drop the units handed on, or bytes before any start code
        val done = if (start >= 0) start else pos
        if (done > 0) {
            System.arraycopy(buf, done, buf, 0, size - done)
            size -= done
            pos -= done
            if (start >= 0) start = 0
        }
    }

    private fun unit(from: Int, to: Int) {
        var end = to
        while (end > from && buf[end - 1].toInt() == 0) end--
        if (end == from) return
        val nal = byteArrayOf(0, 0, 0, 1) + buf.copyOfRange(from, end)
        // The low 5 bits of the header byte after the prefix are the H.264 nal_unit_type: 7 is an
        // SPS and 8 is a PPS. Both are still passed to decode below.
        when (nal[4].toInt() and 0x1f) {
            7 -> {
                sps = nal
                readSize(nal)
            }
            8 -> pps = nal
        }
        MessageDispatcher.decode(nal)
    }

    // the picture size from an SPS (H.264 7.3.2.1.1), emulation-prevention bytes removed
    private fun readSize(nal: ByteArray) {
        val out = ByteArrayOutputStream()
        var zeros = 0
        // Starts at index 5 to skip the 4-byte prefix and the NAL header; a 03 byte that follows
        // two zeros is an emulation-prevention byte and is dropped.
        for (i in 5 until nal.size) {
            val b = nal[i].toInt() and 0xff
            if (zeros >= 2 && b == 3) {
                zeros = 0
                continue
            }
            out.write(b)
            zeros = if (b == 0) zeros + 1 else 0
        }
        rbsp = out.toByteArray()
        bit = 0
        val profile = u(8)
        u(16) // constraint flags, level_idc
        ue() // seq_parameter_set_id
        var chroma = 1
        var separate = 0
        // Only these profile_idc values carry chroma format, bit depths and optional scaling
        // lists; otherwise chroma stays 1 (4:2:0).
        if (profile in intArrayOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)) {
            chroma = ue()
            if (chroma == 3) separate = u(1)
            ue() // bit_depth_luma_minus8
            ue() // bit_depth_chroma_minus8
            u(1) // qpprime_y_zero_transform_bypass_flag
            if (u(1) == 1) {
                // Reads 8 scaling lists, or 12 for 4:4:4. The first 6 have 16 entries and the rest
                // 64. Once next becomes 0, no further deltas are read for that list.
                for (i in 0 until if (chroma == 3) 12 else 8) {
                    if (u(1) == 0) continue
                    var last = 8
                    var next = 8
                    repeat(if (i < 6) 16 else 64) {
                        if (next != 0) next = (last + se() + 256) % 256
                        if (next != 0) last = next
                    }
                }
            }
        }
        ue() // log2_max_frame_num_minus4
        // pic_order_cnt_type: 0 has one field, 1 has a flag, two offsets and a counted list of
        // offsets, and 2 has nothing to skip.
        when (ue()) {
            0 -> ue() // log2_max_pic_order_cnt_lsb_minus4
            1 -> {
                u(1)
                se()
                se()
                repeat(ue()) { se() }
            }
        }
        ue() // max_num_ref_frames
        u(1) // gaps_in_frame_num_value_allowed_flag
        val mbWidth = ue() + 1
        val mapHeight = ue() + 1
        val frameMbsOnly = u(1)
        if (frameMbsOnly == 0) u(1) // mb_adaptive_frame_field_flag
        u(1) // direct_8x8_inference_flag
        width = mbWidth * 16
        // Field-coded streams count map units per field, so the height doubles. For example, 1080p
        // has pic_width_in_mbs_minus1 = 119 and 68 map units, which gives 1920 by 1088 before
        // cropping.
        height = (2 - frameMbsOnly) * mapHeight * 16
        if (u(1) == 1) {
            // crop units by chroma format (Table 6-1)
            val cropX = if (separate == 1 || chroma == 0 || chroma == 3) 1 else 2
            // Crop offsets count in chroma samples. With 4:2:0 progressive, cropY is 2, so a
            // bottom crop of 4 removes 8 rows, turning 1088 into 1080.
            val cropY = (if (separate == 0 && chroma == 1) 2 else 1) * (2 - frameMbsOnly)
            width -= cropX * (ue() + ue())
            height -= cropY * (ue() + ue())
        }
    }

    private fun u(n: Int): Int {
        var v = 0
        repeat(n) {
            // Reads MSB first: byte bit / 8, bit 7 - bit % 8. u(0) reads nothing and returns 0.
            v = v shl 1 or (rbsp[bit shr 3].toInt() shr (7 - (bit and 7)) and 1)
            bit++
        }
        return v
    }

    private fun ue(): Int {
        var zeros = 0
        // Exp-Golomb: counts leading zeros and consumes the terminating 1, then adds that many
        // bits. For example, 00111 gives zeros = 2 and u(2) = 3, so the result is 4 - 1 + 3 = 6; a
        // lone 1 gives 0.
        while (u(1) == 0) zeros++
        return (1 shl zeros) - 1 + u(zeros)
    }

    private fun se(): Int {
        val k = ue()
        // Maps odd codes to positives and even codes to negatives: 1 → 1, 2 → -1, 3 → 2, 4 → -2.
        return if (k and 1 == 1) (k + 1) / 2 else -(k / 2)
    }
}

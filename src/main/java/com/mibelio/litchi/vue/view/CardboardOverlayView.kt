/*
 * Splits the overlay into two equal-weight halves, one per eye, each showing identical telemetry.
 * Every setter writes the same value to both halves. The depth offset moves the halves apart with
 * translationX, which leaves their layout untouched. applyDepthOffset derives the shift from the
 * current width, so it runs both when the offset changes and when the view is resized.
 */
package com.mibelio.litchi.vue.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.mibelio.litchi.vue.R

/**
 * The VR overlay: the same telemetry drawn over each eye's half of the screen.
 */
class CardboardOverlayView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val eyes = listOf(EyeOverlay(context), EyeOverlay(context))
    private var depthOffset = 0f

    init {
        orientation = HORIZONTAL
        // Width 0 with weight 1 gives each half exactly half of the view.
        eyes.forEach { addView(it, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)) }
    }

    /**
     * Applies only to the two halves, not to this container.
     */
    fun setEyesVisibility(visibility: Int) = eyes.forEach { it.visibility = visibility }

    /** Shifts the two halves apart by [offset] of a half's width. */
    fun setDepthOffset(offset: Float) {
        depthOffset = offset
        applyDepthOffset()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Before the first layout the width is 0, so an offset set earlier has no effect until
        // this reapplies it.
        applyDepthOffset()
    }

    private fun applyDepthOffset() {
        // width / 2 is one half's width. For example, with a 2000-pixel view and an offset of
        // 0.05, the shift is 50 pixels: the left half moves 50 left and the right half 50 right.
        val shift = depthOffset * width / 2
        eyes[0].translationX = -shift
        eyes[1].translationX = shift
    }

    fun setText(text: String) = eyes.forEach { it.centre.text = text }

    fun setStatusText(text: String) = eyes.forEach { it.status.text = text }

    fun setVRRecordTime(time: String) = eyes.forEach { it.recordTime.text = time }

    /**
     * INVISIBLE rather than GONE keeps the mark's space, so nothing else moves when recording
     * toggles.
     */
    fun setIsRecording(recording: Boolean) = eyes.forEach { it.recordingMark.visibility = if (recording) VISIBLE else INVISIBLE }

    /**
     * View rotation is in degrees, clockwise, about the icon's centre.
     */
    fun setHomeIconHeading(heading: Float) = eyes.forEach { it.homeIcon.rotation = heading }

    /**
     * Children are added in the order the properties are declared, so later views draw on top.
     * Layout gravity places each one at an edge or the centre.
     */
    private class EyeOverlay(context: Context) : FrameLayout(context) {
        val status = text(Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        val centre = text(Gravity.CENTER)
        val recordTime = text(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        val recordingMark = image(R.drawable.ic_recording, Gravity.BOTTOM or Gravity.START)
        val homeIcon = image(R.drawable.ic_home, Gravity.BOTTOM or Gravity.END)

        init {
            recordingMark.visibility = INVISIBLE
        }

        private fun text(gravity: Int) = TextView(context).also {
            it.setTextColor(Color.WHITE)
            it.setShadowLayer(2f, 1f, 1f, Color.BLACK)
            // Centres wrapped lines inside the text view; the layout gravity passed in decides
            // where the view sits.
            it.gravity = Gravity.CENTER
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity))
        }

        private fun image(drawable: Int, gravity: Int) = ImageView(context).also {
            it.setImageResource(drawable)
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity))
        }
    }
}

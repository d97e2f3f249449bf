/*
 * Builds the overlay settings controls in code, stacked vertically: a visibility checkbox, a
 * depth-offset slider and a recenter button. User changes are written to OverlaySettings and
 * followed by a RefreshEvent, so subscribers can redraw with the stored values. refresh goes the
 * other way, loading the stored values into the widgets. The recenter button gets no listener
 * here; its owner attaches one.
 */
package com.mibelio.litchi.vue.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.SeekBar
import com.mibelio.litchi.vue.FirstFragment
import com.mibelio.litchi.vue.OverlaySettings
import com.mibelio.litchi.vue.R
import org.greenrobot.eventbus.EventBus

/**
 * The VR overlay's settings panel: overlay visibility and depth offset.
 */
class CardboardOverlaySettingsView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val visibleBox = CheckBox(context)
    private val depthBar = SeekBar(context)
    /**
     * Exposed so the owning screen can attach the recenter action.
     */
    @JvmField val recenterButton = Button(context)

    init {
        orientation = VERTICAL
        visibleBox.setText(R.string.overlay_visible)
        // isChecked has already flipped when the click listener runs, so the new state is what
        // gets stored.
        visibleBox.setOnClickListener {
            OverlaySettings.setVisible(visibleBox.isChecked)
            EventBus.getDefault().post(FirstFragment.RefreshEvent())
        }
        // Steps of 1% of a half's width, up to 20%.
        depthBar.max = 20
        depthBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // refresh sets the progress from code, which also fires this callback with
                // fromUser false; skipping those calls keeps a refresh from writing back and
                // posting another event.
                if (fromUser) {
                    // For example, progress 5 is stored as 0.05.
                    OverlaySettings.setDepthOffset(progress / 100f)
                    EventBus.getDefault().post(FirstFragment.RefreshEvent())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        recenterButton.setText(R.string.recenter)
        addView(visibleBox)
        addView(depthBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(recenterButton)
    }

    /** Shows the current overlay settings. */
    fun refresh() {
        visibleBox.isChecked = OverlaySettings.getVisible()
        // Rounds back to slider steps; for example, 0.05 becomes 5. A stored value above 0.2 is
        // shown at the slider's maximum of 20.
        depthBar.progress = Math.round(OverlaySettings.getDepthOffset() * 100)
    }
}

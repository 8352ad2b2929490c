/*
 * Overlay panel for choosing a cylinder count of 1 to 6, 8, 10 or 12. A choice is written to the
 * sample data and to MainActivity.compressionNCyln, then the panel is toggled. Each toggle
 * re-marks the chosen button and saves the choice. Showing the panel pauses and blurs the main
 * display and saves compression as the record mode. Hiding it resets the sample mode and restarts
 * the display. The panel places itself just above the compression button on every layout pass.
 */
package com.rentevex.eepv700

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout

class CompressionDlg(private val mainActivity: MainActivity, val layout: LayoutManager): FrameLayout(mainActivity) {
    /**
     * Kept in step with visibility by hide and showHideView.
     */
    var bHide: Boolean = true
    var buttons = hashMapOf<Button, Int>()

    /**
     * The exit button shares this listener but has no entry in buttons, so it only toggles the
     * panel without changing the count.
     */
    private val buttonListener = View.OnClickListener {
        MainActivity.buttonEffectPlay()
        val nCyln = buttons[it]
        if (nCyln != null) {
            mainActivity.sampleData.nTotalCylinder = nCyln
            MainActivity.compressionNCyln = nCyln
        }
        showHideView()
    }

    init {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as (LayoutInflater)
        addView(inflater.inflate(R.layout.compression_dlg, null))
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        buttons = hashMapOf(findViewById<Button>(R.id.compress_1) to 1,
            findViewById<Button>(R.id.compress_2) to 2,
            findViewById<Button>(R.id.compress_3) to 3,
            findViewById<Button>(R.id.compress_4) to 4,
            findViewById<Button>(R.id.compress_5) to 5,
            findViewById<Button>(R.id.compress_6) to 6,
            findViewById<Button>(R.id.compress_8) to 8,
            findViewById<Button>(R.id.compress_10) to 10,
            findViewById<Button>(R.id.compress_12) to 12
        )
        // The saved option seeds the shared count before the buttons are marked.
        MainActivity.compressionNCyln = SettingsView.getCompressionOption().value
        for ((button, option) in buttons) {
            button.setOnClickListener(buttonListener)
            val buttonDrawable = StateListDrawable()
            // A StateListDrawable uses the first state that matches, so a selected button stays
            // white even while pressed.
            buttonDrawable.addState(intArrayOf(android.R.attr.state_selected), ColorDrawable(Color.WHITE))
            buttonDrawable.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(Color.GRAY))
            button.background = buttonDrawable

            if (option == MainActivity.compressionNCyln)
                button.isSelected = true
            else
                button.isSelected = false
        }
        findViewById<ImageButton>(R.id.CompressionDlgExit).setOnClickListener(buttonListener)
        // Starts hidden to match bHide = true.
        visibility = View.INVISIBLE
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Puts the panel's bottom edge 3 px below the compression button's top. For a button at y
        // = 500 and a panel 200 px high, y = 500 - 200 + 3 = 303.
        y = layout.getY(LayoutManager.ObjectID.COMPRESSION_BTN) - height.toFloat() + 3 //3 px margin
    }

    fun hide() {
        // Hides the panel without the display restart that showHideView does when it closes the
        // panel.
        bHide = true
        visibility = View.INVISIBLE
    }

    fun showHideView() {
        for ((button, option) in buttons) {
            if (option == MainActivity.compressionNCyln) {
                button.isSelected = true
                mainActivity.sampleData.nTotalCylinder = option
                val opt = SettingsView.RecordOption.values().find {
                    it.value == option
                }
                // Throws if no RecordOption has this cylinder count as its value, so every count
                // in buttons needs a matching option.
                SettingsView.saveCompressionOption(opt!!)
            } else {
                button.isSelected = false
            }
        }
        bHide = !bHide
        visibility = if (bHide) View.INVISIBLE else View.VISIBLE
        // Tests the visibility just set, so this branch runs only when the panel has just opened.
        if (visibility == View.VISIBLE) {
            mainActivity.fadeOut(blockView = MainActivity.blurBlockView)
            mainActivity.stopDisplay()
            mainActivity.blurDisplayScreen()
            SettingsView.saveRecordMode(SettingsView.RecordMode.compression)
        } else {
            mainActivity.fadeIn(blockView = MainActivity.blurBlockView)
            // The sample mode is reset from the current unit string before the display is cleared
            // and restarted.
            mainActivity.sampleData.setMode(DataProtocol.unitString)
            mainActivity.cleanDisplayScreen()
            mainActivity.startDisplay()
        }
    }

}

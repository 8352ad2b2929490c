/*
 * A pop-up of three pressure options shown just above the mode buttons. Each option button maps to
 * a RecordOption; a tap stores it in MainActivity.pressureType and toggles the dialog.
 * showHideView marks the chosen option and saves it, then either opens or closes. Opening shows
 * the blur overlay, stops the display task, blurs the screen and saves the mode as pressure.
 * Closing hides the overlay, refreshes the sample unit, clears the blur and restarts the display
 * task. hide only flips the state.
 */
package com.rentevex.eepv700

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import com.rentevex.eepv700.SettingsView.RecordMode
import com.rentevex.eepv700.SettingsView.RecordOption

class PressureDlg(val mainActivity: MainActivity, val layout: LayoutManager) :
    FrameLayout(mainActivity) {

    var bHide = true
    /**
     * The keys are the option buttons; the exit button is not in the map.
     */
    var buttons: HashMap<Button, RecordOption> = hashMapOf()

    private val buttonListener = OnClickListener { view ->
        MainActivity.buttonEffectPlay()
        // For the exit button the lookup is null, so the tap only toggles the dialog.
        if (buttons[view] != null) {
            MainActivity.pressureType = buttons[view]!!
        }
        showHideView()
    }

    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.pressure_dlg, null).also { view ->
            addView(view)
        }
        
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        buttons = hashMapOf(
            Pair(findViewById<Button>(R.id.pressure_fuel), RecordOption.fuel),
            Pair(findViewById<Button>(R.id.pressure_oil), RecordOption.oil),
            Pair(findViewById<Button>(R.id.pressure_trans), RecordOption.transmission)
        )
        MainActivity.pressureType = SettingsView.getPressureOption()
        buttons.forEach { (button, option) ->
            button.setOnClickListener(buttonListener)
            // Selected shows white and pressed shows gray; other states have no drawable.
            val states = StateListDrawable()
            states.addState(intArrayOf(android.R.attr.state_selected), ColorDrawable(Color.WHITE))
            states.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(Color.GRAY))
            button.background = states
            // The saved option starts out selected.
            button.isSelected = option == MainActivity.pressureType
        }
        
        findViewById<ImageButton>(R.id.PressureDlgExit).setOnClickListener(buttonListener)
        
        visibility = INVISIBLE
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Places the bottom edge 3 px below the top of the compression button. For example, with
        // that top at 1500 and a height of 400, y is 1103 and the bottom sits at 1503.
        y = layout.getY(LayoutManager.ObjectID.COMPRESSION_BTN).toFloat() - height + 3.toFloat()
    }

    /**
     * Closes without showHideView's side effects: the overlay, display task and blur stay as they
     * are, so the caller must handle them.
     */
    fun hide() {
        bHide = true
        visibility = INVISIBLE
    }

    fun showHideView() {
        buttons.forEach { (button, option) ->
            if (option == MainActivity.pressureType) {
                button.isSelected = true
                // The chosen option is saved on every toggle, whether opening or closing.
                SettingsView.savePressureOption(option)
            } else {
                button.isSelected = false
            }
        }
        bHide = !bHide
        visibility = if (bHide) INVISIBLE else VISIBLE

        if (visibility == VISIBLE) {
            mainActivity.fadeOut(blockView = MainActivity.blurBlockView)
            mainActivity.stopDisplay()
            mainActivity.blurDisplayScreen()
            SettingsView.saveRecordMode(RecordMode.pressure)
        } else {
            mainActivity.fadeIn(blockView = MainActivity.blurBlockView)
            mainActivity.sampleData.setMode(DataProtocol.unitString)
            mainActivity.cleanDisplayScreen()
            mainActivity.startDisplay()
        }
    }
}

/*
 * Shows a one-line prompt to retest the main screen's current cylinder, built from that number and
 * a string resource, and closes on any button press after the click sound.
 */
package com.rentevex.eepv700

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView

class RetestConfirmDlg : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.retest_confirm_dlg)
        // SaveDlg has already reset the current cylinder; the number shown is 1-based.
        val cylinderNum = MainActivity.mainActivity.sampleData.cylinderNum

        findViewById<TextView>(R.id.message).text =
            (getString(R.string.Release_the_pressure_and_retest_cylinder) + " " + cylinderNum + ".")
    }

    fun buttonClicked(button: View) {
        MainActivity.buttonEffectPlay()
        // No result is set before closing, so a caller that started this for a result gets
        // RESULT_CANCELED.
        super.onBackPressed()
    }
}

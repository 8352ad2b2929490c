/*
 * Asks the user to switch to the next cylinder marked for retest, shown one-based; the button
 * moves the shared sample data to that cylinder, clears it and closes. nextCylinder must be
 * non-null when this starts.
 */
package com.rentevex.eepv700

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView

class SaveConfirmDlg : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.save_confirm_dlg)
        val cylinderNum = MainActivity.mainActivity.sampleData.nextCylinder!! + 1

        findViewById<TextView>(R.id.message).text =
            (getString(R.string.Release_the_pressure_and_switch_the_unit_to_cylinder) + " " + cylinderNum + ".")
    }

    fun buttonClicked(button: View) {
        MainActivity.buttonEffectPlay()
        MainActivity.mainActivity.sampleData.setNextCylinder()
        super.onBackPressed()
    }
}

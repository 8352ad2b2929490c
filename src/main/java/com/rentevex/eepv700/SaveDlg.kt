/*
 * Shows a summary of the reading just taken, filling its labels from the sample data held by the
 * static MainActivity instance, and stops recording once they are filled. If the launching intent
 * sets MAX_SAVED, a notice appears first. A button press plays the click effect, returns SAVE_BTN
 * or RETEST_BTN as the result (retest also resets the current cylinder), then closes the screen as
 * Back does.
 */
package com.rentevex.eepv700

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import java.util.Locale

class SaveDlg : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.save_dlg)

        // The static MainActivity instance must already exist when this activity starts.
        val mainActivity = MainActivity.mainActivity
        val sampleData = mainActivity.sampleData

        if (intent.getBooleanExtra(MAX_SAVED, false)) {
            val builder = AlertDialog.Builder(this)
            builder.setCancelable(false)
                .setTitle(getString(R.string.Information))
                .setMessage(getString(R.string.The_maximum_number_of_samples_has_been_saved))
                .setPositiveButton(getString(R.string.OK)) { dialog, _ ->
                    dialog.dismiss()
                }
            builder.show()
        }

        // With no samples, currentZero chooses between "0.0" for both labels and the NaN string;
        // Locale.US keeps the decimal point as a dot.
        if (sampleData.currentDataCount != 0) {
            (findViewById(R.id.maxValue) as TextView).text = sampleData.currentMaxText
            (findViewById(R.id.minValue) as TextView).text = sampleData.currentMinText
        } else {
            if (sampleData.currentZero) {
                (findViewById(R.id.maxValue) as TextView).text =
                    String.format(Locale.US, "%.1f", 0.0)
                (findViewById(R.id.minValue) as TextView).text =
                    String.format(Locale.US, "%.1f", 0.0)
            } else {
                (findViewById(R.id.maxValue) as TextView).text = getString(R.string.NaN)
                (findViewById(R.id.minValue) as TextView).text = getString(R.string.NaN)
            }
        }
        // Compression shows "Cylinder" plus the cylinder number and puts the mode name before the
        // unit; vacuum shows just the mode name; any other mode shows the option name followed by
        // "Pressure".
        if (sampleData.recordMode == SettingsView.RecordMode.compression.ordinal) {
            (findViewById(R.id.cylinderName) as TextView).text =
                getString(R.string.Cylinder) + " " + sampleData.cylinderNum
            (findViewById(R.id.unitName) as TextView).text =
                SettingsView.getRecordModeString(sampleData.recordMode) + " " + sampleData.unitString
        } else if (sampleData.recordMode == SettingsView.RecordMode.vacuum.ordinal) {
            (findViewById(R.id.cylinderName) as TextView).text =
                SettingsView.getRecordModeString(sampleData.recordMode)
            (findViewById(R.id.unitName) as TextView).text = sampleData.unitString
        } else {
            (findViewById(R.id.cylinderName) as TextView).text =
                SettingsView.getRecordOptionString(sampleData.recordOption) + " " + getString(R.string.Pressure)
            (findViewById(R.id.unitName) as TextView).text = sampleData.unitString
        }
        // Recording stops only after the labels have read the current values.
        mainActivity.stopRecording()
    }

    fun buttonClicked(button: View) {
        MainActivity.buttonEffectPlay()
        when (button.id) {
            R.id.saveBtn -> setResult(SAVE_BTN, Intent())
            R.id.retestBtn -> {
                MainActivity.mainActivity.sampleData.currentCylinderReset()
                setResult(RETEST_BTN, Intent())
            }
        }
        // An id other than the two buttons sets no result, so the caller gets RESULT_CANCELED.
        super.onBackPressed()
    }

    companion object {
        const val SAVE_BTN = 1
        const val RETEST_BTN = 2
        /**
         * The value is only the key name for the boolean intent extra.
         */
        const val MAX_SAVED = "max number is saved"
    }
}

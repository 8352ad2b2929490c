/*
 * Confirms deletion of one stored sample, named by the "file name" extra. On Delete it removes the
 * file and returns RESULT_OK; on Cancel it returns RESULT_CANCELED.
 */
package com.rentevex.eepv700

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

class DeleteConfirmDlg : Activity() {
    private lateinit var fileName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.delete_confirm_dlg)
        // The extra is required; without it, !! throws and the dialog never shows.
        fileName = intent.getStringExtra("file name")!!
        var sample = Samples.readFromDisk(this, fileName)
        // An empty stored title falls back to makeTitle, so the prompt always names the sample.
        var title = if(sample.title.length == 0) sample.makeTitle() else sample.title
        findViewById<TextView>(R.id.message).text = getString(R.string.Are_you_sure_you_want_to_delete) + " " + title + "?"
    }

    fun buttonClicked(button: View)
    {
        MainActivity.buttonEffectPlay()

        when(button.id){
            R.id.cancelBtn -> {
                setResult(RESULT_CANCELED, Intent())
            }
            R.id.deleteBtn -> {
                Samples.deleteSampleFile(this, fileName)
                setResult(RESULT_OK, Intent())
            }
        }
        // Closes the dialog after either button.
        super.onBackPressed()
    }
}

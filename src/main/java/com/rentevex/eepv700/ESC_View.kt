/*
 * Recording menu for the main screen. Both buttons stop recording, clear the record button, fade
 * in the transparent block view, restart recording and close this screen. Exit discards the
 * current sample file and shows the menu and result buttons again. Save finalizes the file only
 * while connected; otherwise it returns the main screen to its start view.
 */
package com.rentevex.eepv700

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.rentevex.eepv700.LayoutManager.ObjectID

class ESC_View : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.esc_view)
    }

    fun buttonClicked(button: View){
        MainActivity.buttonEffectPlay()
        // Uses the shared MainActivity instance, so every change lands on the main screen and not
        // on this activity's own layout.
        val mainActivity = MainActivity.mainActivity
        when(button.id){
            R.id.exitBtn -> {
                mainActivity.stopRecording()
                // Deleting the sample file after stopRecording drops everything recorded in this
                // session.
                mainActivity.sampleData.deleteFile()
                mainActivity.getView(ObjectID.MENU_BTN).visibility = View.VISIBLE
                mainActivity.getView(ObjectID.ESC_BTN).visibility = View.INVISIBLE
                mainActivity.getView(ObjectID.RESULT_BTN).visibility = View.VISIBLE
                mainActivity.getTextView(ObjectID.RECORD_TIMER_TXT).text = ""
                mainActivity.getImageButton(ObjectID.RECORD_BTN).isSelected = false
                mainActivity.fadeIn(blockView = MainActivity.transBlockView)
                mainActivity.startRecording()
            }
            R.id.saveBtn -> {
                mainActivity.stopRecording()
                mainActivity.getImageButton(ObjectID.RECORD_BTN).isSelected = false
                mainActivity.fadeIn(blockView = MainActivity.transBlockView)
                // With no device connected, endWriteToFile is never called and the main screen
                // goes back to its start view.
                if(!DataProvider.bConnected){
                    mainActivity.fadeIn(blockView = MainActivity.transBlockView)
                    mainActivity.getTextView(ObjectID.RECORD_TIMER_TXT).text = ""
                    MainActivity.transBlockView.bringToFront()
                    mainActivity.startView()
                }
                else{
                    mainActivity.sampleData.endWriteToFile()
                    mainActivity.getView(ObjectID.MENU_BTN).visibility = View.VISIBLE
                    mainActivity.getView(ObjectID.ESC_BTN).visibility = View.INVISIBLE
                    mainActivity.getView(ObjectID.RESULT_BTN).visibility = View.VISIBLE
                }
                // In both branches recording restarts after the reset, ready for the next session.
                mainActivity.startRecording()

            }
        }
        super.onBackPressed()
    }
}

/*
 * Records tests on the main activity under Robolectric and follows what stopping a recording leads
 * to. The tests cover the save dialog's figures, the confirm screen that moves on to the next
 * cylinder, the result screen of a finished test, the sample limit, the ESC choices and a dropped
 * link. Each test keeps its own controller in the lateinit field, so the main getter always
 * returns the activity of the test that is running. The next screen is read from the intent the
 * main activity started and built with Robolectric.
 */
package com.rentevex.eepv700

import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import com.rentevex.eepv700.LayoutManager.ObjectID

@RunWith(RobolectricTestRunner::class)
class RecordTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get()

    /**
     * Clicks RECORD and lets ms milliseconds pass (600 by default) so that samples arrive before
     * the caller goes on.
     */
    private fun record(ms: Long = 600) {
        main.getView(ObjectID.RECORD_BTN).performClick()
        Drive.idle(ms)
    }

    @Test
    fun recordTwoCylindersSavesAndOpensResult() {
        controller = Host.startMain()
        Drive.connect(main)
        main.getView(ObjectID.COMPRESSION_BTN).performClick()
        // Two cylinders are chosen, so saving cylinder 1 asks to go on to cylinder 2 instead of
        // opening the result.
        main.findViewById<Button>(R.id.compress_2).performClick()
        Drive.idle(300)

        record()
        // The timer shows two-digit minutes and seconds, still under ten seconds after a 600 ms
        // recording.
        assertTrue(main.getTextView(ObjectID.RECORD_TIMER_TXT).text.matches(Regex("00:0\\d")))
        assertTrue(main.sampleData.currentDataCount > 0)
        val dlg = Drive.stopRecording(main, "Save")
        // The highest and lowest of the samples recorded.
        val values = main.sampleData[0].sampleList
        // The dialog's maximum and minimum are the extremes of cylinder 1's samples, formatted by
        // the same value2Text the app uses.
        assertEquals(main.sampleData.value2Text(values.max()), dlg.findViewById<TextView>(R.id.maxValue).text.toString())
        assertEquals(main.sampleData.value2Text(values.min()), dlg.findViewById<TextView>(R.id.minValue).text.toString())
        assertEquals("Cylinder 1", dlg.findViewById<TextView>(R.id.cylinderName).text.toString())

        val confirmIntent = shadowOf(main).nextStartedActivity
        // Saving cylinder 1 starts SaveConfirmDlg. Pressing OK there moves the samples object on
        // to cylinder 2.
        val confirm = Robolectric.buildActivity(SaveConfirmDlg::class.java, confirmIntent).setup().get()
        assertTrue(confirm.findViewById<TextView>(R.id.message).text.endsWith("cylinder 2."))
        Drive.press(confirm, "OK")
        assertEquals(2, main.sampleData.cylinderNum)

        record()
        Drive.stopRecording(main, "Save")
        // After the last cylinder is saved, ResultView is started with the saved file's name, and
        // that file is among the app's private files.
        val resultIntent = shadowOf(main).nextStartedActivity
        assertEquals(ResultView::class.java.name, resultIntent.component!!.className)
        val fileName = resultIntent.getStringExtra(ResultView.FILE_NAME)!!
        assertTrue(main.fileList().contains(fileName))
        val result = Robolectric.buildActivity(ResultView::class.java, resultIntent).setup().get()
        // The first test saved gets the default title Test 1.
        assertEquals("Test 1", result.findViewById<TextView>(R.id.titleLabel).text.toString())
    }

    @Test
    fun sampleLimitOpensSaveDlgWithNotice() {
        // Settings chosen earlier: continuous recording off, at most 5 samples.
        RuntimeEnvironment.getApplication().getSharedPreferences(SettingsView.SETTING_FILE_NAME, 0).edit()
            .putBoolean(SettingsView.CONTINUOUS_RECORDING, false).putInt(SettingsView.MAX_SAMPLES, 5).commit()
        controller = Host.startMain()
        Drive.connect(main)
        // 1500 ms leaves room for more than five samples. Recording stops itself at the limit,
        // deselects RECORD and starts SaveDlg for a result, and setting SaveDlg up shows the limit
        // notice.
        record(1500)
        assertEquals(5, main.sampleData.currentDataCount)
        assertFalse(main.getView(ObjectID.RECORD_BTN).isSelected)
        val request = shadowOf(main).nextStartedActivityForResult
        Robolectric.buildActivity(SaveDlg::class.java, request.intent).setup()
        assertEquals("The maximum number of samples has been saved.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }

    @Test
    fun escExitDiscardsAndEscSaveKeeps() {
        controller = Host.startMain()
        Drive.connect(main)
        // Exit runs first, then Save. Both close ESC_View and stop recording, but only Save keeps
        // a file, so one sample file is left.
        for (button in listOf("Exit", "Save")) {
            record()
            main.getView(ObjectID.ESC_BTN).performClick()
            val esc = Robolectric.buildActivity(ESC_View::class.java, shadowOf(main).nextStartedActivity).setup().get()
            Drive.press(esc, button)
            assertTrue(esc.isFinishing)
            assertFalse(main.getView(ObjectID.RECORD_BTN).isSelected)
        }
        assertEquals(1, Samples.getSampleFileList(main).size)
    }

    @Test
    fun lostLinkWhileRecordingShowsDialog() {
        controller = Host.startMain()
        Drive.connect(main)
        record()
        // The link drops while a sampling tick is already on its way to the screen.
        Thread.sleep(150)
        DataProvider.disConnect()
        Drive.idle(100)
        assertEquals("Device is not connected.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertEquals(SaveDlg::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)
    }
}

package com.rentevex.eepv700

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RetestTest {
    private fun pump(ms: Int) {
        repeat(ms / 50) { Thread.sleep(50); ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS) }
    }

    private fun connect(main: MainActivity) {
        main.getView(LayoutManager.ObjectID.CONNECT_BTN).performClick()
        var waited = 0
        while (!DataProvider.bConnected && waited < 10000) { pump(100); waited += 100 }
        pump(300)
    }

    /** Records records the current cylinder for a while and stops: SaveDlg is returned, running. */
    private fun recordOnce(main: MainActivity): SaveDlg {
        val record = main.getView(LayoutManager.ObjectID.RECORD_BTN)
        record.performClick()
        pump(600)
        record.performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(SaveDlg::class.java.name, started.intent.component!!.className)
        return Robolectric.buildActivity(SaveDlg::class.java, started.intent).setup().get()
    }

    private fun answer(main: MainActivity, dialog: SaveDlg, button: Int) {
        dialog.findViewById<View>(button).performClick()
        shadowOf(main).receiveResult(Intent(main, SaveDlg::class.java), shadowOf(dialog).resultCode, shadowOf(dialog).resultIntent)
    }

    @Test
    fun retestFromSaveDlgRecordsTheSameCylinderAgain() {
        val main = Host.startMain().get()
        connect(main)
        answer(main, recordOnce(main), R.id.retestBtn)

        val confirm = shadowOf(main).nextStartedActivity
        assertEquals(RetestConfirmDlg::class.java.name, confirm.component!!.className)
        val dialog = Robolectric.buildActivity(RetestConfirmDlg::class.java, confirm).setup().get()
        assertTrue(dialog.findViewById<TextView>(R.id.message).text.contains("cylinder 1 again"))
        assertEquals(0, main.sampleData.currentDataCount)

        main.getView(LayoutManager.ObjectID.RECORD_BTN).performClick()
        pump(400)
        assertEquals(1, main.sampleData.cylinderNum)
        assertTrue(main.sampleData.currentDataCount > 0)
    }

    @Test
    fun retestFromResultsRecordsThePickedCylinderIntoTheSameFile() {
        val main = Host.startMain().get()
        connect(main)
        answer(main, recordOnce(main), R.id.saveBtn)
        val fileName = shadowOf(main).nextStartedActivity.getStringExtra(ResultView.FILE_NAME)!!
        val firstStart = Samples.readFromDisk(main, fileName)[0].startTime

        val result = Robolectric.buildActivity(ResultView::class.java,
            Intent(main, ResultView::class.java).putExtra(ResultView.FILE_NAME, fileName)).setup().get()
        result.findViewById<View>(R.id.retestBtn).performClick()
        val retestIntent = shadowOf(result).nextStartedActivityForResult.intent
        val retest = Robolectric.buildActivity(RetestView::class.java, retestIntent).setup().get()
        val retestBtn = retest.findViewById<View>(R.id.retestBtn)
        assertFalse(retestBtn.isEnabled)
        val list = retest.findViewById<ListView>(R.id.retestList)
        list.performItemClick(list.getChildAt(0), 0, 0)
        assertTrue(retestBtn.isEnabled)
        retestBtn.performClick()
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(retest).resultCode)

        answer(main, recordOnce(main), R.id.saveBtn)
        assertEquals(listOf(fileName), Samples.getSampleFileList(main))
        assertTrue(Samples.readFromDisk(main, fileName)[0].startTime.after(firstStart))
    }
}

/*
 * Covers the two ways to retest. Choosing Retest in the save dialog keeps the samples object on
 * the same cylinder and clears its samples. Picking a cylinder on RetestView from a saved result
 * sends the choice back through ResultView and the results list, so the next recording goes into
 * the same file. Both tests start by connecting the main activity. On the results path each result
 * is handed back by hand with receiveResult.
 */
package com.rentevex.eepv700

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

@RunWith(RobolectricTestRunner::class)
class RetestTest {
    @Test
    fun retestFromSaveDlgRecordsTheSameCylinderAgain() {
        val main = Host.startMain().get()
        Drive.connect(main)
        // Cylinder 1 of two: a retest stays on cylinder 1 rather than moving on.
        main.getView(LayoutManager.ObjectID.COMPRESSION_BTN).performClick()
        // Two cylinders are chosen, so a retest of cylinder 1 cannot be mistaken for the usual
        // move to cylinder 2.
        main.findViewById<View>(R.id.compress_2).performClick()
        Drive.idle(300)
        main.getView(LayoutManager.ObjectID.RECORD_BTN).performClick()
        Drive.idle(600)
        Drive.stopRecording(main, "Retest")

        val confirm = shadowOf(main).nextStartedActivity
        assertEquals(RetestConfirmDlg::class.java.name, confirm.component!!.className)
        val dialog = Robolectric.buildActivity(RetestConfirmDlg::class.java, confirm).setup().get()
        // The confirm screen names cylinder 1, and the samples recorded so far are already
        // cleared.
        assertTrue(dialog.findViewById<TextView>(R.id.message).text.endsWith("retest cylinder 1."))
        assertEquals(0, main.sampleData.currentDataCount)

        main.getView(LayoutManager.ObjectID.RECORD_BTN).performClick()
        // Recording again stays on cylinder 1 and fills it with new samples.
        Drive.idle(5000) { main.sampleData.currentDataCount > 0 }
        assertEquals(1, main.sampleData.cylinderNum)
        assertTrue(main.sampleData.currentDataCount > 0)
    }

    @Test
    fun retestFromResultsRecordsThePickedCylinderIntoTheSameFile() {
        val main = Host.startMain().get()
        Drive.connect(main)
        val fileName = Drive.recordTest(main).getStringExtra(ResultView.FILE_NAME)!!
        // The first start time is kept to show later that the retest replaced cylinder 1's data.
        val firstStart = Samples.readFromDisk(main, fileName)[0].startTime

        val list = Drive.openResults(main)
        val open = Drive.openFirstRow(list)
        val result = Robolectric.buildActivity(ResultView::class.java, open).setup().get()
        result.findViewById<View>(R.id.retestBtn).performClick()
        val retestIntent = shadowOf(result).nextStartedActivityForResult.intent
        val retest = Robolectric.buildActivity(RetestView::class.java, retestIntent).setup().get()
        val retestBtn = retest.findViewById<View>(R.id.retestBtn)
        // Retest stays disabled until a cylinder is picked in the list.
        assertFalse(retestBtn.isEnabled)
        val cylinders = retest.findViewById<ListView>(R.id.retestList)
        cylinders.performItemClick(cylinders.getChildAt(0), 0, 0)
        assertTrue(retestBtn.isEnabled)
        retestBtn.performClick()
        // Each screen hands the retest on, and the result screens close.
        shadowOf(result).receiveResult(retestIntent, shadowOf(retest).resultCode, shadowOf(retest).resultIntent)
        // Each screen finishes once the retest choice reaches it, first ResultView and then the
        // results list.
        assertTrue(result.isFinishing)
        shadowOf(list).receiveResult(open, shadowOf(result).resultCode, shadowOf(result).resultIntent)
        assertTrue(list.isFinishing)

        // The next recording is written back into the same file. The list still holds only that
        // file, and cylinder 1 now has a later start time.
        Drive.recordTest(main)
        assertEquals(listOf(fileName), Samples.getSampleFileList(main))
        assertTrue(Samples.readFromDisk(main, fileName)[0].startTime.after(firstStart))
    }
}

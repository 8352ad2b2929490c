/*
 * Checks the results list and the single-result screen, using tests recorded on the main activity.
 * It covers newest-first order, deleting a row, ResultView's values, fields and expanding rows,
 * deleting a test, and a file in an older format. Each next screen is built with Robolectric from
 * the popped started intent. Results are handed back by calling receiveResult on the shadow of the
 * screen that asked, in the order the app would deliver them. Rows are read through getChildAt, so
 * only rows that are laid out can be checked.
 */
package com.rentevex.eepv700

import android.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.jetbrains.anko.dip
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ObjectOutputStream

@RunWith(RobolectricTestRunner::class)
class ResultsTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get()

    /**
     * Reads the title text of each laid-out row, from top to bottom.
     */
    private fun titles(list: ListView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }

    @Test
    fun resultListNewestFirstAndRowDelete() {
        controller = Host.startMain()
        Drive.connect(main)
        // Three tests are recorded one after another, and the list shows the last one first.
        repeat(3) { Drive.recordTest(main) }
        val screen = Drive.openResults(main)
        val list = screen.findViewById<ListView>(R.id.resultList)
        assertEquals(listOf("Test 3", "Test 2", "Test 1"), titles(list))
        // The row mark sits at the row's right edge from the list's first showing on.
        val mark = list.getChildAt(0).findViewById<View>(R.id.listItemMark)
        // The mark's x is the row width less the mark width less 8 dp. For example, a 400 px row
        // with a 24 px mark at a density of 2 gives 400 - 24 - 16 = 360.
        assertEquals(list.getChildAt(0).width - mark.width - screen.dip(8), mark.x.toInt())

        // The delete button puts the rows in delete mode. Deleting the middle row, Test 2, also
        // removes its file, leaving two files whose names start with a digit.
        screen.findViewById<View>(R.id.deleteBtn).performClick()
        Drive.idle(50)
        list.getChildAt(1).findViewById<View>(R.id.deleteItemBtn).performClick()
        Drive.idle(50)
        assertEquals(listOf("Test 3", "Test 1"), titles(list))
        assertEquals(2, main.fileList().count { it[0].isDigit() })
    }

    /**
     * getChildAt counts from the first laid-out row, so the adapter position is turned into a
     * child index by subtracting firstVisiblePosition. For example, position 10 after
     * setSelection(10) is child 0.
     */
    private fun row(list: ListView, position: Int): View = list.getChildAt(position - list.firstVisiblePosition)

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, so a long note wraps
    fun resultViewShowsExpandsEditsAndDeletes() {
        controller = Host.startMain()
        Drive.connect(main)
        val first = Drive.recordTest(main).getStringExtra(ResultView.FILE_NAME)!!
        // Two tests are recorded. The list is newest first, so its first row opens the second
        // test, fileName.
        val fileName = Drive.recordTest(main).getStringExtra(ResultView.FILE_NAME)!!
        val listScreen = Drive.openResults(main)
        val open = Drive.openFirstRow(listScreen)
        val resultController = Robolectric.buildActivity(ResultView::class.java, open).setup()
        val screen = resultController.get()
        Drive.idle(50)
        val list = screen.findViewById<ListView>(R.id.resultList)
        val saved = Samples.readFromDisk(screen, fileName)
        // n is the number of cylinder 1 samples in the saved copy, and it is used below to count
        // the rows of the expanded cylinder.
        val n = saved[0].count()
        assertEquals(saved.value2Text(saved[0].sampleList.max()), row(list, 1).findViewById<TextView>(R.id.resultMaxValue).text.toString())
        assertEquals(saved.value2Text(saved[0].sampleList.min()), row(list, 1).findViewById<TextView>(R.id.resultMinValue).text.toString())

        // Test information, saved at once; a tap at the right edge of a field without focus (no clear icon) keeps it.
        val title = row(list, 3).findViewById<TextInput>(R.id.titleData)
        title.setText("Engine A")
        title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, title.width - 1f, title.height / 2f, 0))
        row(list, 4).findViewById<TextInput>(R.id.contentData).setText("Bob")
        assertEquals("Engine A", screen.findViewById<TextView>(R.id.titleLabel).text.toString())
        // Reading the file again shows both edits are already on disk, with the content field at
        // row 4 holding the technician.
        Samples.readFromDisk(screen, fileName).let { assertEquals("Engine A", it.title); assertEquals("Bob", it.technician) }
        // A long note wraps, and its box grows with it.
        list.setSelection(10)
        Drive.idle(50)
        val note = row(list, 10).findViewById<TextInput>(R.id.noteData)
        val oneLine = note.layoutParams.height
        note.setText("Compression was low on the first cylinder after a cold start, so the test was run again once the engine " +
            "was warm. The second run was normal. Check the valve clearance at the next service and test again.")
        assertTrue(note.layoutParams.height > oneLine)
        list.setSelection(0)
        Drive.idle(50)

        // Expanding cylinder 1: its graph, the date row and a row per sample.
        list.performItemClick(row(list, 1), 1, 1)
        Drive.idle(50)
        // The count is the bar, one cylinder row, the graph, the date row and n sample rows, then
        // nine rows of test information. Five samples would give 1 + 1 + 7 + 9 = 18.
        assertEquals(1 + 1 + (n + 2) + 9, list.adapter.count)
        list.setSelection(2)
        Drive.idle(50)
        assertTrue(row(list, 2).findViewById<android.widget.FrameLayout>(R.id.graphFrame).getChildAt(0) is GraphView)
        // Row 4 holds the first sample, after the graph at row 2 and the date row at row 3.
        assertEquals(saved.value2Text(saved[0][0]), row(list, 4).findViewById<TextView>(R.id.elementValue).text.toString())

        // Delete, backed out once, then confirmed; the list comes back without the test.
        for (button in listOf<String?>(null, "Delete")) {
            screen.findViewById<View>(R.id.deleteBtn).performClick()
            val ask = shadowOf(screen).nextStartedActivityForResult
            val dlg = Robolectric.buildActivity(DeleteConfirmDlg::class.java, ask.intent).setup().get()
            if (button == null) dlg.onBackPressed() else Drive.press(dlg, button)
            // Each round's result, whether from back or from Delete, is passed to the result
            // screen by hand. The assertion after the loop shows the screen finishes once Delete
            // has been confirmed.
            shadowOf(screen).receiveResult(ask.intent, shadowOf(dlg).resultCode, shadowOf(dlg).resultIntent)
        }
        assertTrue(screen.isFinishing)
        // The result screen's result goes to the list screen, which then reads the files again.
        shadowOf(listScreen).receiveResult(open, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        Drive.idle(50)
        assertTrue(main.fileList().none { it == fileName })
        // The list read again holds the first test alone, and its row opens that test.
        assertEquals(1, listScreen.findViewById<ListView>(R.id.resultList).childCount)
        assertEquals(first, Drive.openFirstRow(listScreen).getStringExtra(ResultView.FILE_NAME))
    }

    @Test
    fun oldFormatFileShowsErrorAndClosesTheScreen() {
        controller = Host.startMain()
        // A test saved by an older version of the app (its data version below DATA_V1).
        val old = Samples(main, 0, false).apply { version = Samples.DATA_V1 - 1 }
        // Written straight with ObjectOutputStream under a name in the same shape as the app's
        // saved files, so the list picks it up.
        ObjectOutputStream(main.openFileOutput("2019-05-01(10:00:00)", 0)).use { it.writeObject(old) }
        val list = Drive.openResults(main)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("This app has data saved in the old format, so please try again after deleting this app.",
            shadowOf(dialog).message.toString())
        // Its row's screen says the same and closes with no result, which the list takes.
        val open = Drive.openFirstRow(list)
        val screen = Robolectric.buildActivity(ResultView::class.java, open).setup().get()
        // The latest alert now belongs to the result screen, and its positive button closes that
        // screen. The list's own alert, kept from earlier, then closes the list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Drive.idle(50)
        assertTrue(screen.isFinishing)
        shadowOf(list).receiveResult(open, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Drive.idle(50)
        assertTrue(list.isFinishing)
    }
}

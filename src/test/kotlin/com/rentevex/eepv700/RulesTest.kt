/*
 * Tests Samples, ResultAdapter and ShareAdapter directly, using data built in code instead of data
 * recorded from the meter. A fresh main activity is started before each test and serves as the
 * context. samples() saves the record mode and cylinder count to the settings, builds a Samples
 * object and feeds each array to its own cylinder. savedTest() writes such a test to a file and
 * returns the Intent that ResultView and ShareView read it from. Adapter rows are compared as
 * (cell type, cylinder index, element index) triples.
 */
package com.rentevex.eepv700

import android.content.Intent
import android.widget.ListView
import com.rentevex.eepv700.ResultAdapter.CellType.BAR
import com.rentevex.eepv700.ResultAdapter.CellType.ELEMENT
import com.rentevex.eepv700.ResultAdapter.CellType.GRAPH
import com.rentevex.eepv700.ResultAdapter.CellType.INFO_CONTENT
import com.rentevex.eepv700.ResultAdapter.CellType.INFO_HEADER
import com.rentevex.eepv700.ResultAdapter.CellType.INFO_NOTES
import com.rentevex.eepv700.ResultAdapter.CellType.INFO_TITLE
import com.rentevex.eepv700.ResultAdapter.CellType.INVALID
import com.rentevex.eepv700.ResultAdapter.CellType.MINMAX
import java.io.File
import java.io.ObjectOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** The rules recording, results and sharing rest on: Samples, and the rows of ResultAdapter and ShareAdapter. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get()

    @Before
    fun start() { controller = Host.startMain() }

    /** A compression test recorded with one value array per cylinder. */
    private fun samples(vararg cylinders: DoubleArray, capacity: Int = 100, continuous: Boolean = false): Samples {
        SettingsView.saveRecordMode(SettingsView.RecordMode.compression)
        // The compression option is the RecordOption whose value equals the number of arrays, so
        // the object is built for that many cylinders. first throws if no option has that value.
        SettingsView.saveCompressionOption(SettingsView.RecordOption.values().first { it.value == cylinders.size })
        return Samples(main, capacity, continuous).apply {
            // startWriteToFile comes before any addSamples, since addSamples returns false until
            // it has been called. setNextCylinder moves on before every array after the first.
            startWriteToFile()
            cylinders.forEachIndexed { i, values -> if (i > 0) setNextCylinder(); values.forEach { addSamples(it) } }
        }
    }

    /** Cylinder 1: 1.5, 2.5; cylinder 2: nothing (to retest); cylinder 3: 7.0; saved, as the app saves it. */
    private fun savedTest(): Intent {
        val s = samples(doubleArrayOf(1.5, 2.5), doubleArrayOf(), doubleArrayOf(7.0))
        s.unitString = "psi"
        // endWriteToFile returns the name of the file it saved, which goes into the extra.
        return Intent().putExtra(ResultView.FILE_NAME, s.endWriteToFile())
    }

    @Test
    fun nextCylinderSkipsThoseNotForRetest() {
        // All four cylinders are recorded empty, so every one stays marked for retest.
        val s = samples(doubleArrayOf(), doubleArrayOf(), doubleArrayOf(), doubleArrayOf())
        s.startWriteToFile() // a recording starts again at cylinder 1
        // With s[1] as the second cylinder, the numbers show nextCylinder as a 0-based index and
        // cylinderNum counting from 1. Index 2 (the third cylinder) comes next, skipping the
        // second, then index 3, then null after the last.
        s[1].bRetest = false
        assertEquals(2, s.nextCylinder)
        s.setNextCylinder()
        assertEquals(3, s.cylinderNum)
        assertEquals(3, s.nextCylinder)
        s.setNextCylinder()
        assertNull(s.nextCylinder)
    }

    @Test
    fun firstZeroSampleMarksAllZeroOnVersions1And2Only() {
        // For each start byte: on versions 1 and 2 a first sample of 0 sets currentZero and is not
        // counted, while on version 3 it counts as one sample. In every case the cylinder stays
        // valid, and a later non-zero sample clears currentZero.
        for ((start, allZero) in listOf(DataProtocol.START_V1 to true, DataProtocol.START_V2 to true, DataProtocol.START_V3 to false)) {
            DataProtocol.deviceStartByte = start
            val s = samples(doubleArrayOf(0.0))
            assertEquals(allZero, s.currentZero)
            assertEquals(if (allZero) 0 else 1, s.currentDataCount)
            assertTrue(s[0].bValid)
            s.addSamples(3.0)
            assertFalse(s.currentZero)
        }
    }

    @Test
    fun capacityLimitsSamplesUnlessRecordingContinuously() {
        // Capacity is 3 and recording is not continuous. addSamples refuses before
        // startWriteToFile, then accepts three samples and refuses the fourth. The continuous
        // object takes all four.
        val s = Samples(main, 3, false)
        assertFalse(s.addSamples(1.0))
        s.startWriteToFile()
        assertEquals(listOf(true, true, true, false), (1..4).map { s.addSamples(it.toDouble()) })
        assertEquals(3, s.currentDataCount)
        val c = Samples(main, 3, true).apply { startWriteToFile() }
        assertTrue((1..4).all { c.addSamples(it.toDouble()) })
    }

    @Test
    fun fileListSkipsOtherFilesAndNextDefaultNumber() {
        // Writes a Samples object the way the app saves it, with only defaultFileNum set.
        fun save(name: String, num: Int) = ObjectOutputStream(main.openFileOutput(name, 0))
            .use { it.writeObject(Samples(main, 0, false).apply { defaultFileNum = num }) }
        save("2024-01-02(09:00:00)", 1); save("2024-03-01(08:00:00)", 3); save("2024-02-01(10:00:00)", 2)
        // A file not named like a saved test is left out of the list.
        main.openFileOutput("notes.txt", 0).close()
        assertEquals(3, Samples.getSampleFileList(main).size)
        // The next default number is one more than the highest among the saved files. 3 gives 4,
        // and once the file holding 3 is deleted, 2 gives 3.
        assertEquals(4, Samples(main, 0, false).defaultFileNum)
        Samples.deleteSampleFile(main, "2024-03-01(08:00:00)")
        assertEquals(3, Samples(main, 0, false).defaultFileNum)
        // An empty (cut short) saved file is listed as a blank test.
        main.openFileOutput("2024-04-01(08:00:00)", 0).close()
        assertEquals(3, Samples.getSampleFileList(main).size)
    }

    @Test
    fun csvHasUnitAndSharedCylindersThenARowPerSample() {
        val share = Robolectric.buildActivity(ShareView::class.java, savedTest()).setup().get()
        // Only cylinders marked bShare become columns. Cylinder 2, with no samples, is left out.
        share.sampleData[0].bShare = true
        share.sampleData[2].bShare = true
        val file = File(share.filesDir, "t.csv")
        share.sampleData.saveCSVValue(share, file)
        // The text starts with a byte order mark and then the unit and cylinder names. A cylinder
        // with fewer samples leaves its cell empty, as cylinder 3 does in the second row. The
        // final newline gives the last empty piece of the split.
        assertEquals(listOf("\uFEFFValue Unit: psi,Cylinder 1,Cylinder 3", "Sample 1,1.5,7.0", "Sample 1.1,2.5,", ""), file.readText().split("\n"))
    }

    @Test
    fun resultRowsWithACylinderExpanded() {
        val screen = Robolectric.buildActivity(ResultView::class.java, savedTest()).setup().get()
        val adapter = screen.findViewById<ListView>(R.id.resultList).adapter as ResultAdapter
        // rows builds the triples again on each call, so it reflects changes to expandedCylinder.
        val rows = { (0 until adapter.count).map { adapter.getCellInfo(it).run { Triple(cellType, cylnIdx, elementIdx) } } }
        // The retest bar, a row per cylinder, then the test information: header, title, six fields, notes.
        assertEquals(1 + 3 + 9, adapter.count)
        // The empty cylinder 2 is an INVALID row. The second value of the info rows rises by one
        // per row, from 3 at the header to 11 at the notes. The six INFO_CONTENT rows carry field
        // indexes 2 to 7.
        assertEquals(listOf(Triple(BAR, 0, 0), Triple(MINMAX, 0, 0), Triple(INVALID, 1, 0), Triple(MINMAX, 2, 0),
            Triple(INFO_HEADER, 3, 0), Triple(INFO_TITLE, 4, 0), Triple(INFO_CONTENT, 5, 2)), rows().take(7))
        assertEquals(listOf(Triple(INFO_CONTENT, 10, 7), Triple(INFO_NOTES, 11, 0)), rows().takeLast(2))

        // An expanded cylinder adds its graph, a date row and a row per sample.
        adapter.expandedCylinder[0] = true
        // Cylinder 1 has two samples, so expanding it adds a graph row and three element rows: the
        // date row as element 1, then one row per sample. That gives 1 + 3 + 4 + 9 = 17.
        assertEquals(1 + 3 + (2 + 2) + 9, adapter.count)
        assertEquals(listOf(Triple(MINMAX, 0, 0), Triple(GRAPH, 0, 0), Triple(ELEMENT, 0, 1), Triple(ELEMENT, 0, 2), Triple(ELEMENT, 0, 3),
            Triple(INVALID, 1, 0), Triple(MINMAX, 2, 0), Triple(INFO_HEADER, 3, 0)), rows().subList(1, 9))
        adapter.expandedCylinder[0] = false
        adapter.expandedCylinder[2] = true
        // Cylinder 3 has one sample, so it adds a graph, a date row and one sample row: 1 + 3 + 3
        // + 9 = 16.
        assertEquals(1 + 3 + (1 + 2) + 9, adapter.count)
        assertEquals(listOf(Triple(MINMAX, 2, 0), Triple(GRAPH, 2, 0), Triple(ELEMENT, 2, 1), Triple(ELEMENT, 2, 2), Triple(INFO_HEADER, 3, 0)),
            rows().subList(3, 8))
    }

    @Test
    fun shareRowsPutAGraphAfterEachExpandedCylinder() {
        val share = Robolectric.buildActivity(ShareView::class.java, savedTest()).setup().get()
        val adapter = share.shareAdapter
        // Cylinder 1 opened, then closed as cylinder 3 opens: the graph row built for cylinder 1
        // comes back for cylinder 3 and shows its graph alone.
        val list = share.findViewById<ListView>(R.id.shareList)
        Drive.idle(50)
        // The three clicks open cylinder 1, close it and open cylinder 3. The graph row is then
        // child 3, right after cylinder 3's row.
        list.performItemClick(list.getChildAt(0), 0, 0)
        Drive.idle(50)
        list.performItemClick(list.getChildAt(0), 0, 0)
        list.performItemClick(list.getChildAt(2), 2, 0)
        Drive.idle(50)
        val area = list.getChildAt(3).findViewById<android.widget.FrameLayout>(R.id.graphArea)
        // The graph area's children are exactly plotList[2], so cylinder 1's plot is no longer in
        // it.
        assertEquals(listOf(adapter.plotList[2]), (0 until area.childCount).map { area.getChildAt(it) })
        adapter.expandedCylinder[0] = true
        adapter.expandedCylinder[2] = true
        // With both expanded, the share list has no sample rows. It has one row per cylinder plus
        // a GRAPH row after each expanded one: 3 + 2 = 5.
        assertEquals(5, adapter.count)
        assertEquals(listOf(ShareAdapter.CellInfo(ShareAdapter.CellType.MINMAX, 0), ShareAdapter.CellInfo(ShareAdapter.CellType.GRAPH, 0),
            ShareAdapter.CellInfo(ShareAdapter.CellType.INVALID, 1), ShareAdapter.CellInfo(ShareAdapter.CellType.MINMAX, 2),
            ShareAdapter.CellInfo(ShareAdapter.CellType.GRAPH, 2)), (0 until adapter.count).map { adapter.getCellInfo(it) })
    }
}

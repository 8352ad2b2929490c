/*
 * Starts MainActivity on the emulator link through Host.startMain, presses its buttons, and waits
 * with Drive.idle until views, settings or the emulated meter reach the expected state. Every test
 * starts with Host.startMain, directly or through connectBy, so controller is set before activity
 * is read. Each wait is bounded, and its end condition is asserted again afterwards, so a timeout
 * fails at that assertion instead of hanging. The emulator's frame bytes are read and changed
 * through reflection to play the meter's part.
 */
package com.rentevex.eepv700

import android.app.AlertDialog
import android.graphics.Rect
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.rentevex.eepv700.LayoutManager.ObjectID
import com.rentevex.eepv700.SettingsView.RecordMode
import com.rentevex.eepv700.SettingsView.RecordOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs 2c, 3, 4, 5, 14 and 15 on the emulator link, driven through MainActivity's buttons. */
@RunWith(RobolectricTestRunner::class)
class LiveMeasurementTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    private fun text(id: ObjectID) = (activity.getView(id) as TextView).text.toString()
    private fun tap(id: ObjectID) = activity.getView(id).performClick()
    /**
     * The selected state of the Bluetooth status button stands for a live link throughout these
     * tests.
     */
    private fun bleOn() = activity.getImageButton(ObjectID.BLE_STATUS).isSelected

    /** The meter that BLEConnectionEmulator plays: its frame, [0] the start byte, [1] the state byte. */
    private fun meter() = DataProvider::class.java.getDeclaredField("mBLEConn")
        .apply { isAccessible = true }.get(DataProvider) as BLEConnectionEmulator

    private fun connectBy(button: ObjectID) {
        controller = Host.startMain()
        tap(button)
        // Returns once the number is shown or after 8 s; each caller asserts what it needs
        // afterwards.
        Drive.idle(8000) { activity.getView(ObjectID.NUMBER_TXT).isShown }
    }

    @Test
    fun connectShowsChangingReadingsFromTheFrames() {
        connectBy(ObjectID.CONNECT_BTN)
        assertTrue(bleOn())
        assertEquals("inHg", text(ObjectID.UNIT_TXT)) // the emulator's unit byte, 0x02
        assertEquals("Pressure", text(ObjectID.PRESSURE_TXT))
        assertTrue(text(ObjectID.TEST_NAME_TXT).isNotBlank() && activity.getView(ObjectID.TEST_NAME_TXT).isShown)
        val readings = mutableSetOf<String>()
        // Collects distinct readings until there are three, which shows the value keeps changing
        // from frame to frame.
        Drive.idle(5000) { readings.add(text(ObjectID.NUMBER_TXT)); readings.size > 2 }
        assertTrue("readings $readings", readings.size > 2 && readings.all { it.matches(Regex("\\d{4}")) })
    }

    @Test
    fun graphGrowsIntoTheFrameItIsRefreshedWith() {
        controller = Host.startMain()
        val plot = activity.getView(ObjectID.PLOT) as GraphView
        // The rect's width, 610 - 10 = 600, and its height, 700 - 300 = 400, become the plot's
        // size at position (10, 300).
        plot.refresh(Rect(10, 300, 610, 700))
        plot.show(true)
        Drive.idle(600)
        assertEquals(listOf(10, 300, 600, 400), listOf(plot.x.toInt(), plot.y.toInt(), plot.layoutParams.width, plot.layoutParams.height))
    }

    @Test
    fun modeButtonsAndTheirDialogs() {
        connectBy(ObjectID.CONNECT_BTN)
        tap(ObjectID.COMPRESSION_BTN)
        // Choosing 8 in the compression dialog must dismiss it and switch the cylinder label to
        // :1/8.
        val eight = activity.findViewById<Button>(R.id.compress_8)
        assertTrue(eight.isShown)
        eight.performClick()
        assertFalse(eight.isShown)
        Drive.idle(3000) { text(ObjectID.CYLN_NUM_TXT) == ":1/8" }
        assertEquals(RecordOption.v8, SettingsView.getCompressionOption())
        assertEquals("Compression", text(ObjectID.PRESSURE_TXT))
        assertEquals(":1/8", text(ObjectID.CYLN_NUM_TXT))
        assertTrue(activity.getView(ObjectID.CYLN_NUM_TXT).isShown)

        tap(ObjectID.PRESSURE_BTN)
        activity.findViewById<Button>(R.id.pressure_oil).performClick()
        Drive.idle(3000) { text(ObjectID.PRESSURE_TXT) == "Pressure" }
        assertEquals(RecordOption.oil, SettingsView.getPressureOption())
        assertEquals(RecordMode.pressure, SettingsView.getRecordMode())
        assertEquals("Pressure", text(ObjectID.PRESSURE_TXT))
        // Pressure mode hides the cylinder counter that compression showed.
        assertFalse(activity.getView(ObjectID.CYLN_NUM_TXT).isShown)

        tap(ObjectID.VACUUM_BTN)
        assertEquals(RecordMode.vacuum, SettingsView.getRecordMode())
    }

    @Test
    fun keyCodesGoToVersions1And2AndAModeSwitchedOnTheMeterIsFollowed() {
        connectBy(ObjectID.CONNECT_BTN)
        val meter = meter()
        // Bit 0 of the state byte is the vacuum flag, the same bit the protocol tests read as
        // vacuum.
        val vacuumBit = { meter.protocolValue[1].toInt() and 0x01 }
        // The version 1 start byte makes the app send key codes; the short idle lets a frame
        // carrying it reach the app first.
        meter.protocolValue[0] = DataProtocol.START_V1
        Drive.idle(300)
        // VACUUM sends KEYCODE_VACUUM_ON (twice, at 100 and 500 ms): the meter turns to vacuum;
        // COMPRESSION and PRESSURE send KEYCODE_VACUUM_OFF: it turns back.
        for (mode in listOf(ObjectID.VACUUM_BTN, ObjectID.COMPRESSION_BTN, ObjectID.VACUUM_BTN, ObjectID.PRESSURE_BTN, ObjectID.VACUUM_BTN)) {
            tap(mode)
            Drive.idle(1000)
            // The one-second wait covers the later vacuum-on send before the bit is checked.
            assertEquals(if (mode == ObjectID.VACUUM_BTN) 1 else 0, vacuumBit())
        }
        Drive.idle(3000) { text(ObjectID.PRESSURE_TXT) == "Vacuum" }
        assertEquals("Vacuum", text(ObjectID.PRESSURE_TXT))

        meter.protocolValue[0] = DataProtocol.START_V2
        meter.protocolValue[1] = 0x02 // pressure chosen on the meter itself (device function bit)
        // The app must follow the meter without any tap: pressure selected, vacuum cleared, and
        // pressure saved as the record mode.
        Drive.idle(3000) { activity.getView(ObjectID.PRESSURE_BTN).isSelected }
        assertTrue(activity.getView(ObjectID.PRESSURE_BTN).isSelected)
        assertFalse(activity.getView(ObjectID.VACUUM_BTN).isSelected)
        assertEquals(RecordMode.pressure, SettingsView.getRecordMode())
        assertEquals("Pressure", text(ObjectID.PRESSURE_TXT))

        meter.protocolValue[0] = DataProtocol.START_V3
        Drive.idle(300)
        tap(ObjectID.VACUUM_BTN) // version 3 gets no key code
        Drive.idle(1000)
        // The bit stays 0 from the earlier pressure state because nothing was sent.
        assertEquals(0, vacuumBit())
    }

    @Test
    fun graphButtonAndMarkExpandAndCollapseThePlot() {
        connectBy(ObjectID.CONNECT_BTN)
        val plot = activity.getView(ObjectID.PLOT) as GraphView
        tap(ObjectID.GRAPH_BTN)
        // Waits for more than three plotted points and for the plot to widen to its show frame.
        Drive.idle(5000) { plot.size() > 3 && plot.layoutParams.width == plot.showFrame.width() }
        assertTrue(activity.getView(ObjectID.GRAPH_MARK_BTN).isSelected)
        assertEquals(View.VISIBLE, plot.visibility)
        assertEquals(plot.showFrame.width(), plot.layoutParams.width)
        assertTrue(plot.size() > 3) // display() feeds the readings in
        // Tapping the mark collapses the plot and also deselects the graph button.
        tap(ObjectID.GRAPH_MARK_BTN)
        Drive.idle(5000) { plot.visibility == View.INVISIBLE }
        assertFalse(activity.getView(ObjectID.GRAPH_BTN).isSelected)
        assertEquals(View.INVISIBLE, plot.visibility)
    }

    @Test
    fun watchdogDialogWhenDataStops() {
        connectBy(ObjectID.BLE_STATUS)
        assertTrue(bleOn())
        // The emulator makes a frame each time the link is polled, which display() does; stopping
        // it silences the meter while the link stays up.
        activity.stopDisplay()
        // Allows up to 10 s for the watchdog to notice that frames have stopped.
        Drive.idle(10000) { ShadowAlertDialog.getLatestAlertDialog() != null }
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Bluetooth disconnected", shadowOf(dialog).title)
        // Continue ends the link instead of waiting longer: the status button turns off and
        // bConnected goes false.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).let { assertEquals("Continue", it.text); it.performClick() }
        Drive.idle(3000) { !bleOn() }
        assertFalse(DataProvider.bConnected)
        assertFalse(bleOn())

        tap(ObjectID.BLE_STATUS) // reconnects from the measurement screen
        Drive.idle(6000) { bleOn() }
        assertTrue(DataProvider.bConnected && bleOn())
        // Resets the dialogs so the next wait sees only a new dialog, not the one already
        // answered.
        ShadowAlertDialog.reset()
        activity.stopDisplay()
        Drive.idle(10000) { ShadowAlertDialog.getLatestAlertDialog() != null }
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Exit must finish the activity itself, not just close the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).let { assertEquals("Exit", it.text); it.performClick() }
        Drive.idle(3000) { activity.isFinishing }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingTheScreenDisconnectsAndReturningReconnects() {
        connectBy(ObjectID.CONNECT_BTN)
        // The checks follow with no idle, so pause and stop must close the link at once.
        controller.pause().stop()
        assertFalse(DataProvider.bConnected)
        assertFalse(bleOn())
        controller.start().resume()
        Drive.idle(6000) { bleOn() }
        assertTrue(DataProvider.bConnected && bleOn())
        val reading = text(ObjectID.NUMBER_TXT)
        // A changed reading shows that frames flow again, not just that the icon came back.
        Drive.idle(5000) { text(ObjectID.NUMBER_TXT) != reading }
        assertTrue(text(ObjectID.NUMBER_TXT) != reading)
    }
}

package com.rentevex.eepv700

import android.bluetooth.BluetoothAdapter
import android.widget.Button
import com.rentevex.eepv700.meter.StandInMeter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The BLE4 and BGX (BLE5) links against the stand-in meter, and the switch between them when a scan
 * finds nothing. DataProvider takes Build.DEVICE once per process, so this class asks for a sandbox
 * (process) of its own, apart from the tests on the emulator link. BLE5Service keeps its scanner in a
 * process-wide companion while Robolectric gives each test a new BluetoothAdapter, so the BGX meter
 * test runs before the scan test (name order) and the scan test looks at the started services.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.rentevex.eepv700.meter"])
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class BluetoothLinkTest {
    private lateinit var host: BluetoothHost
    private lateinit var main: ActivityController<MainActivity>
    /** What ended a thread of the app's, as the host would end the app for it. */
    private val crashes = java.util.Collections.synchronizedList(ArrayList<Throwable>())

    private fun connect(meter: StandInMeter?): MainActivity {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        host = BluetoothHost(meter)
        main = Host.startMain(device = "pixel")
        (main.get().getView(LayoutManager.ObjectID.CONNECT_BTN) as Button).performClick()
        return main.get()
    }

    @After
    fun leave() {
        main.pause().stop().destroy()
        host.run(300)
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertEquals(listOf<Throwable>(), crashes.toList())
    }

    private fun assertReading(activity: MainActivity, meter: StandInMeter, value: String) {
        val number = activity.getTextView(LayoutManager.ObjectID.NUMBER_TXT)
        val unit = activity.getTextView(LayoutManager.ObjectID.UNIT_TXT)
        host.run(8000) { number.isShown && number.text == value && unit.text == "psi" }
        assertTrue(number.isShown)
        assertEquals(value, number.text.toString())
        // The meter took the key codes sent on connect (vacuum off, psi, button sound on) and now
        // measures in psi.
        assertEquals("psi", unit.text.toString())
        for (key in listOf(KEYCODE_VACUUM_OFF, KEYCODE_UNIT_PSI, KEYCODE_BUTTON_ON))
            assertTrue(meter.keys.any { it.contentEquals(key) })
        // The meter's data and the link's events went to this app alone.
        val app = RuntimeEnvironment.getApplication()
        val broadcasts = shadowOf(app).broadcastIntents
        assertTrue(broadcasts.isNotEmpty() && broadcasts.all { it.`package` == app.packageName })
    }

    @Test
    fun ble4MeterReadingShowsAndTakesKeyCodes() {
        val meter = StandInMeter(StandInMeter.Model.BLE4, "00:11:22:33:44:55").apply { counts = 1234; decimals = 1; unit = 0x08 }
        assertReading(connect(meter), meter, "123.4")
        // Closing the app sends the disconnect key, and the meter drops the link at once (leave() closes it).
        host.dropWhen = { it.contentEquals(KEYCODE_DISCONNECT) }
    }

    @Test
    fun ble5MeterReadingShowsAndTakesKeyCodes() {
        RuntimeEnvironment.getApplication().getSharedPreferences(SettingsView.SETTING_FILE_NAME, 0).edit()
            .putInt(SettingsView.BLE_CONNECTION_TYPE, DataProvider.ConnectionType.BLE5.value).commit()
        val meter = StandInMeter(StandInMeter.Model.BGX, "00:11:22:33:44:66", startByte = DataProtocol.START_V2)
            .apply { counts = 5678; decimals = 2; unit = 0x40 }
        val activity = connect(meter)
        assertReading(activity, meter, "56.78")

        // The module drops the link while the pressure key's write is in flight: the link shows as
        // lost and its GATT client is closed.
        host.dropWhen = { it.take(4) == KEYCODE_VACUUM_OFF.toList() }
        activity.getView(LayoutManager.ObjectID.PRESSURE_BTN).performClick()
        host.run(3000) { !DataProvider.bConnected }
        assertTrue(!DataProvider.bConnected && shadowOf(host.gatts[0]).isClosed)
        // Connecting again, to a module without a device information service, brings readings back.
        host.dropWhen = { false }
        host.gattTable = meter.services.filter { it.uuid != BLE5Service.DEVICE_INFO_SERVICE_UUID }
        meter.counts = 4321
        host.run(1000)
        (activity.getView(LayoutManager.ObjectID.CONNECT_BTN) as Button).performClick()
        assertReading(activity, meter, "43.21")
    }

    @Test
    fun bluetoothOffConnectSaysSo() {
        host = BluetoothHost(null, bluetoothOn = false)
        main = Host.startMain(device = "pixel")
        ShadowToast.reset()
        (main.get().getView(LayoutManager.ObjectID.CONNECT_BTN) as Button).performClick()
        host.run(1000) { ShadowToast.shownToastCount() > 0 }
        assertEquals(main.get().getString(R.string.msg_ble_off), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scanFindingNothingSwitchesLinkTypeSavesItAndScansAgain() {
        connect(null)
        val ble4Scanning = { shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).activeScans.isNotEmpty() }
        val saved = { Settings.pref.getInt(SettingsView.BLE_CONNECTION_TYPE, -1) }
        host.run(1000)
        assertTrue(ble4Scanning())
        // BLE4 finds nothing in its 3 s: BLE5 is saved and the BGX module is asked to scan.
        host.run(5000) { saved() == DataProvider.ConnectionType.BLE5.value && "com.silabs.bgx.action.StartScan" in host.started }
        assertEquals(DataProvider.ConnectionType.BLE5.value, saved())
        assertTrue("com.silabs.bgx.action.StartScan" in host.started)
        // The BGX scan finds nothing either: back to BLE4, saved, scanning again.
        host.run(6000) { saved() == DataProvider.ConnectionType.BLE4.value && ble4Scanning() }
        assertEquals(DataProvider.ConnectionType.BLE4.value, saved())
        assertTrue(ble4Scanning())
    }
}

/*
 * Drives the side menu, the Settings screen and the About screen from the main activity under
 * Robolectric. Small helpers run the main looper, send raw touch events and swap the link object
 * inside DataProvider by reflection. Screens reached from the menu are not launched by
 * Robolectric. Their intent is popped from the main activity's shadow and built with
 * Robolectric.buildActivity. recordSends wraps whatever link DataProvider holds when it is called.
 * It must therefore come after Drive.connect and before the actions whose frames it should catch.
 */
package com.rentevex.eepv700

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Jobs 13 (side menu; a background tap also closes a dialog), 11 (Settings) and 12 (About), started from MENU on the main screen. */
@RunWith(RobolectricTestRunner::class)
class MenuSettingsAboutTest {
    /**
     * Runs main-looper tasks due within the next ms milliseconds (500 by default), moving the
     * looper clock forward so posted work and animations finish before the assertions.
     */
    private fun idle(ms: Long = 500) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /**
     * Sends one MotionEvent straight to dispatchTouchEvent, with down time and event time both set
     * to now. y defaults to 10, so callers that only care about horizontal movement can leave it
     * out.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float = 10f) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    /**
     * A swipe as three events: a down at fromX, one move to toX and an up at toX, then an idle so
     * any animation the gesture starts can finish. For example, drag(menu, 300f, 100f) is a 200
     * pixel swipe to the left.
     */
    private fun drag(view: View, fromX: Float, toX: Float, y: Float = 10f) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, y)
        touch(view, MotionEvent.ACTION_MOVE, toX, y)
        touch(view, MotionEvent.ACTION_UP, toX, y)
        idle()
    }

    /** MENU, then a menu item; returns the screen that item asked for. */
    private fun openFromMenu(main: MainActivity, item: Int): android.content.Intent {
        main.getView(LayoutManager.ObjectID.MENU_BTN).performClick()
        idle()
        main.findViewById<Button>(item).performClick()
        idle()
        return shadowOf(main).nextStartedActivity
    }

    /** Records what reaches the emulator link, and passes it on. */
    private fun recordSends(): MutableList<List<Byte>> {
        val field = DataProvider::class.java.getDeclaredField("mBLEConn").apply { isAccessible = true }
        val link = field.get(DataProvider) as BLEConnection
        val sent = mutableListOf<List<Byte>>()
        field.set(DataProvider, object : BLEConnection() {
            override fun connectGATT() = link.connectGATT()
            override fun disConnectGATT() = link.disConnectGATT()
            override fun connect() = link.connect()
            override fun disConnect() = link.disConnect()
            override fun sendData(data: ByteArray): Boolean { sent.add(data.toList()); return link.sendData(data) }
            override fun stopBLEScan() = link.stopBLEScan()
            override val bConnected get() = link.bConnected
        })
        return sent
    }

    @Test
    fun sideMenuOpensClosesAndFollowsTheLink() {
        val main = Host.startMain().get()
        val menuBtn = main.getView(LayoutManager.ObjectID.MENU_BTN)
        val menu = main.findViewById<View>(R.id.connectBtn).parent.parent as MenuView
        val label = main.findViewById<Button>(R.id.connectBtn)

        // An open menu sits at x 0. Closing it sets bHide and moves it off screen to the left.
        menuBtn.performClick(); idle()
        assertEquals(0f, menu.x)
        assertEquals(main.getString(R.string.Connect_to_Device), label.text)
        // Only a down event is sent to MainActivity.menuBlockView, so this passes only if the menu
        // closes on the down itself.
        touch(MainActivity.menuBlockView, MotionEvent.ACTION_DOWN, 600f, 600f); idle()
        assertTrue(menu.bHide)
        assertTrue(menu.x < 0f)

        menuBtn.performClick(); idle()
        // A leftward drag on the menu closes it the same way a tap on the block view does.
        drag(menu, 300f, 100f)
        assertTrue(menu.bHide)
        assertTrue(menu.x < 0f)

        Drive.connect(main)
        // Once connected, the compression dialog is found among the menu's siblings by its type. A
        // down on the top background then closes it as well.
        main.getView(LayoutManager.ObjectID.COMPRESSION_BTN).performClick(); idle()
        val dialog = (menu.parent as ViewGroup).let { p -> (0 until p.childCount).map(p::getChildAt) }
            .first { it is CompressionDlg } as CompressionDlg
        assertFalse(dialog.bHide)
        touch(main.getView(LayoutManager.ObjectID.BACKGROUND_TOP), MotionEvent.ACTION_DOWN, 300f, 300f); idle()
        assertTrue(dialog.bHide)

        // The menu's first label follows the link: while connected it offers to disconnect, and
        // clicking it drops the connection.
        menuBtn.performClick(); idle()
        assertEquals(main.getString(R.string.Disconnect_from_Device), label.text)
        label.performClick(); idle()
        assertFalse(DataProvider.bConnected)

        // component!!.className names the activity each menu item started. After the second item
        // the menu is hidden again.
        assertEquals(SettingsView::class.java.name, openFromMenu(main, R.id.settingsBtn).component!!.className)
        assertEquals(AboutView::class.java.name, openFromMenu(main, R.id.aboutBtn).component!!.className)
        assertTrue(menu.bHide)
    }

    @Test
    fun settingsSavesAndSendsToTheMeter() {
        val main = Host.startMain().get()
        Drive.connect(main)   // the emulator is a version 3 meter
        val settings = Robolectric.buildActivity(SettingsView::class.java, openFromMenu(main, R.id.settingsBtn)).setup().get()
        fun <T : View> v(id: Int) = settings.findViewById<T>(id)
        // Called after connecting and after the Settings screen is built, so every frame sent by
        // Settings from here on is recorded.
        val sent = recordSends()

        // Version 3: one unit group with mBar, no vacuum bar button.
        assertEquals(View.VISIBLE, v<View>(R.id.mBar).visibility)
        assertEquals(View.GONE, v<View>(R.id.vBar).visibility)
        assertTrue(v<View>(R.id.inHg).isSelected)
        // inHg starts selected. Clicking kPa moves the selection, saves the button's ordinal under
        // RECENT_UNIT and, once frames are pulled, changes DataProtocol.unitString.
        v<Button>(R.id.kPa).performClick()
        assertTrue(v<View>(R.id.kPa).isSelected)
        assertFalse(v<View>(R.id.inHg).isSelected)
        assertEquals(SettingsView.UnitBtn.kPa.ordinal, Settings.pref.getInt(SettingsView.RECENT_UNIT, -1))
        Drive.idle(5000) { DataProvider.bConnected && DataProtocol.unitString == DataProtocol.S_UNIT_KPA }   // pulls frames
        assertEquals(DataProtocol.S_UNIT_KPA, DataProtocol.unitString)

        val shop = v<TextInput>(R.id.shopName)
        // onEditorAction with IME_ACTION_DONE commits the typed text. A non-empty shop name makes
        // its label visible.
        shop.setText("Garage"); shop.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("Garage", SettingsView.getShopName())
        assertEquals(View.VISIBLE, v<View>(R.id.shopNameLabel).visibility)
        val technician = v<TextInput>(R.id.technician)
        technician.setText("Ann"); technician.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // Committing an empty technician removes the key from the preferences instead of storing
        // an empty value. It hides the label with INVISIBLE, which keeps the label's space in the
        // layout.
        technician.setText(""); technician.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertFalse(Settings.pref.contains(SettingsView.TECHNICIAN))
        assertEquals(View.INVISIBLE, v<View>(R.id.technicianLabel).visibility)

        // The sound switch ends up off and vibration on. The wait is for the KEYCODE_BUTTON_OFF
        // frame, and the kPa unit frame sent earlier is in the recording too.
        v<Switch>(R.id.switchSound).performClick()
        v<Switch>(R.id.switchVibration).performClick()
        Drive.idle(5000) { sent.contains(KEYCODE_BUTTON_OFF.toList()) }
        assertTrue(sent.contains(KEYCODE_UNIT_KPA.toList()))
        assertTrue(sent.contains(KEYCODE_BUTTON_OFF.toList()))
        assertFalse(MainActivity.bButtonSound)
        assertTrue(MainActivity.bButtonVibration)
        assertTrue(Settings.pref.getBoolean(SettingsView.BUTTON_CLICK_VIBRATION, false))

        // Continuous recording off enables the limits; max samples and max seconds exclude each other.
        val samples = main.sampleData
        v<Switch>(R.id.switchContinuous).performClick()
        assertTrue(v<Switch>(R.id.switchMaxSample).isEnabled)
        v<Switch>(R.id.switchMaxSample).performClick()
        assertFalse(v<Switch>(R.id.switchMaxSecond).isChecked)
        val sampleBar = v<SeekBar>(R.id.maxSampleSeekBar)
        // The thumb is dragged from a fifth to a third of the bar's width. Whatever value the drag
        // lands on is rounded to a multiple of 50, saved under MAX_SAMPLES and shown in the switch
        // text, for example the Max_samples string followed by ": (150)".
        drag(sampleBar, sampleBar.width * 0.2f, sampleBar.width * 0.33f, sampleBar.height / 2f)
        assertEquals(0, sampleBar.progress % 50)
        assertEquals(sampleBar.progress, Settings.pref.getInt(SettingsView.MAX_SAMPLES, -1))
        assertEquals(settings.getString(R.string.Max_samples) + ": (${sampleBar.progress})", v<Switch>(R.id.switchMaxSample).text)
        v<Switch>(R.id.switchMaxSecond).performClick()
        assertFalse(v<Switch>(R.id.switchMaxSample).isChecked)
        val secondBar = v<SeekBar>(R.id.maxSecondSeekBar)
        // The seconds bar snaps to multiples of 10. Choosing seconds also rewrites MAX_SAMPLES as
        // ten times the seconds, so 60 seconds saves 600 samples.
        drag(secondBar, secondBar.width * 0.2f, secondBar.width * 0.52f, secondBar.height / 2f)
        assertEquals(0, secondBar.progress % 10)
        assertEquals(secondBar.progress, Settings.pref.getInt(SettingsView.SLIDER_MAX_SECONDS, -1))
        assertEquals(secondBar.progress * 10, Settings.pref.getInt(SettingsView.MAX_SAMPLES, -1))
        assertNotSame(samples, main.sampleData)
    }

    @Test
    fun aboutShowsNameAndVersion() {
        val main = Host.startMain().get()
        val about = Robolectric.buildActivity(AboutView::class.java, openFromMenu(main, R.id.aboutBtn)).setup().get()
        assertEquals("App Name: EEPV700", about.findViewById<TextView>(R.id.appName).text.toString())
        assertEquals("Version: 3.2.0", about.findViewById<TextView>(R.id.appVersion).text.toString())
        about.findViewById<View>(R.id.backBtn).performClick()
        assertTrue(about.isFinishing)
    }
}

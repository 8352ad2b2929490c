/*
 * Builds the main measuring screen in code. Every view goes into the shared viewObjs map under a
 * LayoutManager.ObjectID, is added to one FrameLayout, is placed by LayoutManager and is stacked
 * by explicit z values. Three repeating TimerTasks, each hopping to the UI thread, drive the
 * screen: display redraws readouts from DataProtocol, recordData appends the measured value to
 * Samples while the record button is selected, and checkConnection watches for incoming data.
 * startView shows the logo and connect screen. setConnectedStatus moves between connected and
 * disconnected states and sends the device its mode, unit and click-sound commands on connect.
 * Option dialogs and the side menu are toggled by the button handler, and blur and fade helpers
 * cover the screen while they are open.
 */
package com.rentevex.eepv700

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.StateListDrawable
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.renderscript.Allocation
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout

/**
 * Fixed four-byte device commands. setConnectedStatus and the mode buttons join several of them
 * with ByteArray plus, add the unit part from SettingsView.getUnitCodeFromSetting, and send the
 * result in one DataProvider.send call.
 */
val KEYCODE_BUTTON_OFF = byteArrayOf(0x90.toByte(), 0x04, 0x03, 0x00)
val KEYCODE_BUTTON_ON = byteArrayOf(0x90.toByte(), 0x04, 0x03, 0x01)
val KEYCODE_UNIT_PSI = byteArrayOf(0x90.toByte(), 0x04, 0x02, 0x01)
val KEYCODE_UNIT_INHG = byteArrayOf(0x90.toByte(), 0x04, 0x02, 0x02)
val KEYCODE_UNIT_MMHG = byteArrayOf(0x90.toByte(), 0x04, 0x02, 0x04)
val KEYCODE_UNIT_KPA = byteArrayOf(0x90.toByte(), 0x04, 0x02, 0x08)
val KEYCODE_UNIT_INH2O = byteArrayOf(0x90.toByte(), 0x04, 0x02, 0x10)
val KEYCODE_UNIT_CMH2O = byteArrayOf(0x90.toByte(), 0x04, 0x02, 0x20)
val KEYCODE_UNIT_BAR = byteArrayOf(0x90.toByte(), 0x04, 0x02, 0x40)
val KEYCODE_UNIT_MBAR = byteArrayOf(0x90.toByte(), 0x04, 0x02, 0x60)
val KEYCODE_VACUUM_OFF = byteArrayOf(0x90.toByte(), 0x04, 0x04, 0x00)
val KEYCODE_VACUUM_ON = byteArrayOf(0x90.toByte(), 0x04, 0x04, 0x01)
val KEYCODE_CLEAR = byteArrayOf(0x86.toByte(), 0x04, 0x04, 0x03)
val KEYCODE_DISCONNECT = byteArrayOf(0x86.toByte(), 0x04, 0x04, 0x04)

class MainActivity : Activity() {
    // Elapsed recording time in milliseconds. display adds DEFAULT_REFRESH_RATE on each tick while
    // the record button is selected, so it counts display ticks rather than wall-clock time. It
    // returns to 0 when recording starts and when a device-driven mode switch restarts file
    // writing.
    private var recordingTime: Int = 0

    // Set in onCreate. buttonEffectPlay in the companion reaches it through mainActivity, so it
    // can play only after onCreate has run.
    lateinit var buttonSound: MediaPlayer

    private fun color(red: Int, green: Int, blue: Int): Int {
        return Color.argb(255, red, green, blue)
    }

    // Order matters here. Settings.init must run before any Settings.pref read. layout must exist
    // before initViewObject, because createButton reads MainActivity.layout for text size. Every
    // view, the plot included, must be in viewObjs before objPosition places them.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Settings.init(this)
        buttonSound = MediaPlayer.create(this, R.raw.button_press_long)

        val typeValue: Int = Settings.pref.getInt(
            SettingsView.BLE_CONNECTION_TYPE, DataProvider.ConnectionType.BLE4.value
        )

        // Maps the stored int back to its enum constant; if nothing matches, connectType stays
        // null and the !! at DataProvider.init throws.
        var connectType: DataProvider.ConnectionType? = null
        for (type in DataProvider.ConnectionType.values()) {
            if (type.value == typeValue) {
                connectType = type
                break
            }
        }

        // Anko's frameLayout on an Activity creates the root FrameLayout and sets it as the
        // content view; every screen object is added to it.
        mainLayout = frameLayout {  }

        // Published before any view is built, because buttonEffectPlay in the companion plays the
        // click through this static reference.
        mainActivity = this
        // The feedback and recording preferences are copied once here. Sound defaults to on,
        // vibration to off and continuous recording to on.
        bButtonSound = Settings.pref.getBoolean(SettingsView.BUTTON_CLICK_SOUND, true)
        bButtonVibration = Settings.pref.getBoolean(SettingsView.BUTTON_CLICK_VIBRATION, false)
        maxSamples = Settings.pref.getInt(SettingsView.MAX_SAMPLES, SettingsView.DEFAULT_MAX_SAMPLES)
        bContinuousRecording = Settings.pref.getBoolean(SettingsView.CONTINUOUS_RECORDING, true)

        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        layout = LayoutManager(this)
        // viewObjs lives in the companion and still holds a previous instance's views. Removing
        // the old blur entries first keeps initViewObject's add-all loop from meeting views
        // attached to the earlier layout; initBlurImageView recreates them later.
        deleteBlurImageView()

        initViewObject()

        DataProvider.init(this, connectType!!)

        //------- Initialize ------
        plot = GraphView(this, layout.getRect(LayoutManager.ObjectID.GRAPH_SHOW))
        // The plot's left border lines up with the lowered test-name slot, and its font size is
        // the graph text size truncated to whole pixels.
        plot.leftBorder = layout.getX(LayoutManager.ObjectID.TEST_NAME_TXT_DOWN)
        plot.fontSize = layout.getTextSize(LayoutManager.ObjectID.GRAPH_TEXT).toInt()
        // Registered in viewObjs so that objPosition, the PLOT to BLUR_PLOT blur pair and
        // changeZorder can all reach the plot by id.
        viewObjs[LayoutManager.ObjectID.PLOT] = plot
        mainLayout.addView(plot)
        plot.changeView(SettingsView.getRecordMode(), bRefresh = true)
        // With no outline, the plot's z elevation casts no shadow while it still sorts above lower
        // views.
        plot.setOutlineProvider(null)

        // Three full overlays start hidden. menuBlockView darkens the screen behind the side menu,
        // blurBlockView sits under the compression and pressure dialogs, and transBlockView dims
        // the screen on the start view and while recording. fadeOut shows them and fadeIn hides
        // them.
        menuBlockView = ImageView(this)
        menuBlockView.setBackgroundColor(Color.DKGRAY)
        mainLayout.addView(menuBlockView)
        menuBlockView.visibility = View.INVISIBLE

        blurBlockView = ImageView(this)
        blurBlockView.setBackgroundColor(Color.WHITE)
        mainLayout.addView(blurBlockView)
        blurBlockView.visibility = View.INVISIBLE

        transBlockView = ImageView(this)
        transBlockView.setBackgroundColor(Color.DKGRAY)
        mainLayout.addView(transBlockView)
        transBlockView.visibility = View.INVISIBLE

        // MenuView reads MainActivity.layout in its constructor, so the dialogs must be created
        // after layout is assigned.
        menuDlg = MenuView(this)
        mainLayout.addView(menuDlg)

        compressionDlg = CompressionDlg(this, layout)
        mainLayout.addView(compressionDlg)

        pressureDlg = PressureDlg(this, layout)
        mainLayout.addView(pressureDlg)

        //------- Create new sample data ------
        sampleData = Samples(this, maxSamples, bContinuousRecording)

        // Runs once every created view, the plot included, is registered. The blur views do not
        // exist yet, so they take their size from their source in blurImage instead.
        objPosition()

        initBlurImageView()

        // tapped background
        val backgroundList = arrayOf<View?>(
            blurBlockView, transBlockView, menuBlockView,
            viewObjs[LayoutManager.ObjectID.TITLE_BAR],
            viewObjs[LayoutManager.ObjectID.BACKGROUND_BOTTOM],
            viewObjs[LayoutManager.ObjectID.BACKGROUND_TOP]
        )
        for (img in backgroundList) {
            img?.setOnTouchListener(tappedBackground)
        }

        // change z axis order of views
        changeZorder(arrayOf(plot, menuDlg), Z_ORDER.SUPER_FRONT)
        changeZorder(arrayOf(menuBlockView, blurBlockView), Z_ORDER.MIDDLE_FRONT)
        changeZorder(arrayOf(transBlockView), Z_ORDER.TOP1_FRONT)
        changeZorder(arrayOf(compressionDlg, pressureDlg), Z_ORDER.TOP2_FRONT)

        changeZorder(
            arrayOf(
                LayoutManager.ObjectID.COMPRESSION_BTN, LayoutManager.ObjectID.PRESSURE_BTN, LayoutManager.ObjectID.VACUUM_BTN,
                LayoutManager.ObjectID.RESULT_BTN, LayoutManager.ObjectID.MENU_BTN, LayoutManager.ObjectID.ESC_BTN, LayoutManager.ObjectID.RECORD_BTN),
            Z_ORDER.TOP1_FRONT )
        changeZorder(arrayOf(LayoutManager.ObjectID.TITLE_BAR), Z_ORDER.TOP2_FRONT )
        changeZorder(arrayOf(LayoutManager.ObjectID.BACKGROUND_TOP, LayoutManager.ObjectID.BACKGROUND_BOTTOM), Z_ORDER.BACK )

        // Only a start without a connection shows the start view; if the provider already reports
        // a connection, the readout screen stays.
        if (!DataProvider.bConnected) {
            startView()
        }

        // Selected mode button
        when(SettingsView.getRecordMode()) {
            SettingsView.RecordMode.compression -> getButton(LayoutManager.ObjectID.COMPRESSION_BTN).setSelected(true)
            SettingsView.RecordMode.pressure -> getButton(LayoutManager.ObjectID.PRESSURE_BTN).setSelected(true)
            SettingsView.RecordMode.vacuum -> getButton(LayoutManager.ObjectID.VACUUM_BTN).setSelected(true)
        }

        // Keep the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The device start byte persists across runs. setConnectedStatus writes it back on every
        // disconnect, and START_V1 is the default when nothing is stored.
        DataProtocol.deviceStartByte = Settings.pref.getInt(SettingsView.DEVICE_START_BYTE, DataProtocol.START_V1.toInt()).toByte()
    }

    // The three repeating tasks are cancelled before the provider is disconnected and finalized,
    // so no display, recording or connection check runs against it afterwards.
    override fun onDestroy() {
        stopCheckConnection()
        stopDisplay()
        stopRecording()

        DataProvider.disConnect()
        DataProvider.finalize()

        scrollingTimer?.cancel()

        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {
            // Result codes from SaveDlg: 0 does nothing, SAVE_BTN saves, and RETEST_BTN asks for a
            // retest. Recording restarts after both.
            SAVE_DLG_ACTIVITY-> {
                when(resultCode) {
                    0 -> { }
                    SaveDlg.SAVE_BTN -> {
                        // A null nextCylinder ends the test: the file is closed, the recording
                        // layout is undone, and ResultView opens on the returned title. Otherwise
                        // only SaveConfirmDlg opens and endWriteToFile is not called.
                        if (sampleData.nextCylinder == null ) {
                            val title = sampleData.endWriteToFile()
                            getImageButton(LayoutManager.ObjectID.MENU_BTN).visibility = View.VISIBLE
                            getButton(LayoutManager.ObjectID.ESC_BTN).visibility = View.INVISIBLE
                            getButton(LayoutManager.ObjectID.RESULT_BTN).visibility = View.VISIBLE
                            fadeIn(blockView = transBlockView)
                            val intent = Intent(this, ResultView::class.java)
                            intent.putExtra("file name", title)
                            intent.putExtra("save confirm", true)
                            startActivity(intent)
                        } else {
                            startActivity(Intent(this, SaveConfirmDlg::class.java))
                        }
                        startRecording()
                    }
                    SaveDlg.RETEST_BTN -> {
                        startActivity(Intent(this, RetestConfirmDlg::class.java))
                        startRecording()
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    // Runs its body on the UI thread, so timer threads and provider callbacks can call it. It
    // disconnects, switches the screen to the logo, connect button and warnings, hides the
    // readouts, and dims the bottom area with transBlockView at 0.7 alpha.
    fun startView() {
        runOnUiThread {

        // When the start view is already showing, the pending connect-wait and title-blink tasks
        // are cancelled, the blur is removed, and the BLE icon is cleared after 100 ms.
        if (bStartView) {
            connectWaitTimer?.cancel()
            scrollingTimer?.cancel()
            cleanDisplayScreen()
            Timer().schedule(
                object :TimerTask() {
                    override fun run() {
                        runOnUiThread {
                            getImageButton(LayoutManager.ObjectID.BLE_STATUS).setSelected(false)
                        }
                    }
                }, 100 )
            fadeIn(blockView = blurBlockView)
        }

        DataProvider.disConnect()
        // setConnectedStatus uses this flag to run the timed connect transition, and the wait task
        // there clears it again.
        bStartView = true
        // Checked after disConnect, so the display task stops only if the provider still reports a
        // connection at this point.
        if (DataProvider.bConnected) {
            stopDisplay()
        }

        viewObjs[LayoutManager.ObjectID.LOGO_IMG]?.visibility = View.VISIBLE
        viewObjs[LayoutManager.ObjectID.CONNECT_BTN]?.visibility = View.VISIBLE
        viewObjs[LayoutManager.ObjectID.LOGO_WARN_SUB]?.visibility = View.VISIBLE
        viewObjs[LayoutManager.ObjectID.LOGO_WARN_MAIN1]?.visibility = View.VISIBLE
        viewObjs[LayoutManager.ObjectID.LOGO_WARN_MAIN2]?.visibility = View.VISIBLE
        viewObjs[LayoutManager.ObjectID.MENU_BTN]?.visibility = View.VISIBLE
        viewObjs[LayoutManager.ObjectID.RESULT_BTN]?.visibility = View.VISIBLE

        // Puts the logo back in its upper slot, undoing connectBtnAction's move to LOGO_IMG_DOWN.
        layout.setViewPos(viewObjs[LayoutManager.ObjectID.LOGO_IMG]!!, LayoutManager.ObjectID.LOGO_IMG)

        viewObjs[LayoutManager.ObjectID.TEST_NAME_TXT]?.visibility = View.INVISIBLE
        viewObjs[LayoutManager.ObjectID.NUMBER_TXT]?.visibility = View.INVISIBLE
        viewObjs[LayoutManager.ObjectID.CYLINDER_TXT]?.visibility = View.INVISIBLE
        viewObjs[LayoutManager.ObjectID.DEVICE_IMG]?.visibility = View.INVISIBLE
        viewObjs[LayoutManager.ObjectID.UNIT_TXT]?.visibility = View.INVISIBLE
        viewObjs[LayoutManager.ObjectID.PRESSURE_TXT]?.visibility = View.INVISIBLE
        viewObjs[LayoutManager.ObjectID.CYLN_NUM_TXT]?.visibility = View.INVISIBLE

        viewObjs[LayoutManager.ObjectID.ESC_BTN]?.visibility = View.INVISIBLE
        viewObjs[LayoutManager.ObjectID.GRAPH_BTN]?.visibility = View.INVISIBLE
        viewObjs[LayoutManager.ObjectID.GRAPH_MARK_BTN]?.visibility = View.INVISIBLE
        viewObjs[LayoutManager.ObjectID.CONNECT_MSG]?.visibility = View.INVISIBLE

        // A zero duration sets the 0.7 alpha at once. bringToFront only reorders views that share
        // a z value, because transBlockView keeps TOP1_FRONT.
        fadeOut(0, transBlockView, LayoutManager.ObjectID.BACKGROUND_BOTTOM, 0.7f)
        transBlockView.bringToFront()

        }
    }

    // Called with the new link state. On connect it pushes the current mode, unit and click-sound
    // settings to the device in one message, resets the samples, and starts the display, recording
    // and connection-check tasks. On disconnect it saves the device start byte and stops all three
    // tasks.
    fun setConnectedStatus(bConnect: Boolean) {

        if (!bConnect) {
            Settings.pref.edit().putInt(SettingsView.DEVICE_START_BYTE, DataProtocol.deviceStartByte.toInt()).apply()
        }

        getImageButton(LayoutManager.ObjectID.BLE_STATUS).setSelected(bConnect)
        changeZorder(
            arrayOf(
                LayoutManager.ObjectID.BLE_STATUS,
                LayoutManager.ObjectID.LOGO_IMG, LayoutManager.ObjectID.CONNECT_MSG
            ), Z_ORDER.FRONT
        )

        if (bConnect) {
            val resetMode = SettingsView.getRecordMode()
            var bytes: ByteArray
            // Example: in vacuum mode with the click sound on, the message is KEYCODE_VACUUM_ON,
            // then the vacuum unit code, then KEYCODE_BUTTON_ON.
            bytes = if (resetMode == SettingsView.RecordMode.vacuum) {
                KEYCODE_VACUUM_ON + SettingsView.getUnitCodeFromSetting(resetMode)
            } else {
                KEYCODE_VACUUM_OFF + SettingsView.getUnitCodeFromSetting(resetMode)
            }

            // Reads the stored sound preference directly rather than the companion's bButtonSound
            // copy.
            bytes = if (Settings.pref.getBoolean(SettingsView.BUTTON_CLICK_SOUND, true)) {
                bytes + KEYCODE_BUTTON_ON
            } else {
                bytes + KEYCODE_BUTTON_OFF
            }
            DataProvider.send(bytes)

            // reset graph and data
            sampleData.reset()
            plot.sampleData = sampleData

            // check sample data list
            Samples.getSampleFileList(this)

            startDisplay()
            startRecording()

            startCheckConnection()
        } else {
            stopDisplay()
            stopRecording()

            stopCheckConnection()
        }

        // Only a connect made from the start view runs the timed transition. At 100 ms the
        // warnings give way to the connect message, the blur clears over 400 ms, and at 300 ms the
        // BLE icon turns on. After CONNECT_WAIT_TIME (2500 ms) the readouts appear and bStartView
        // becomes false.
        if (bConnect && bStartView) {
            scrollingTimer?.cancel()
            Timer().schedule( object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        viewObjs[LayoutManager.ObjectID.LOGO_WARN_MAIN1]?.visibility = View.INVISIBLE
                        viewObjs[LayoutManager.ObjectID.LOGO_WARN_MAIN2]?.visibility = View.INVISIBLE
                        viewObjs[LayoutManager.ObjectID.LOGO_WARN_SUB]?.visibility = View.INVISIBLE
                        viewObjs[LayoutManager.ObjectID.CONNECT_BTN]?.visibility = View.INVISIBLE
                        viewObjs[LayoutManager.ObjectID.CONNECT_MSG]?.visibility = View.VISIBLE
                    }
                }
            }, 100 )

            cleanDisplayScreen(400)

            Timer().schedule(
                object : TimerTask() {
                    override fun run() {
                        runOnUiThread {
                            getImageButton(LayoutManager.ObjectID.BLE_STATUS).setSelected(true)
                            viewObjs[LayoutManager.ObjectID.CONNECT_BTN]?.visibility = View.INVISIBLE
                        }
                    }
                }, 300 )

            val waitTask = object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        bStartView = false
                        viewObjs[LayoutManager.ObjectID.LOGO_IMG]?.visibility = View.INVISIBLE
                        viewObjs[LayoutManager.ObjectID.CONNECT_MSG]?.visibility = View.INVISIBLE
                        viewObjs[LayoutManager.ObjectID.DEVICE_IMG]?.visibility = View.INVISIBLE
                        viewObjs[LayoutManager.ObjectID.TEST_NAME_TXT]?.visibility = View.VISIBLE
                        viewObjs[LayoutManager.ObjectID.NUMBER_TXT]?.visibility = View.VISIBLE
                        viewObjs[LayoutManager.ObjectID.UNIT_TXT]?.visibility = View.VISIBLE
                        viewObjs[LayoutManager.ObjectID.PRESSURE_TXT]?.visibility = View.VISIBLE
                        viewObjs[LayoutManager.ObjectID.GRAPH_BTN]?.visibility = View.VISIBLE
                        viewObjs[LayoutManager.ObjectID.GRAPH_MARK_BTN]?.visibility = View.VISIBLE
                        fadeIn(blockView = transBlockView)
                    }
                }
            }
            Timer().schedule(waitTask, CONNECT_WAIT_TIME)
            // Kept so startView can cancel the transition if the start view returns before the
            // 2500 ms have passed.
            connectWaitTimer = waitTask
        }
    }

    // Null means no check task is running. Start and stop both test it, so repeated calls neither
    // stack tasks nor fail.
    private var connectCheckerTimer: TimerTask? = null

    fun startCheckConnection() {
        if (connectCheckerTimer == null) {
            val task = object : TimerTask() {
                override fun run() {
                    runOnUiThread { checkConnection() }
                }
            }
            // The first check waits one full interval, giving the device that long to deliver data
            // before a missing-data dialog can appear.
            Timer().scheduleAtFixedRate(task, SettingsView.CHECK_CONNETCTION_INTERVAL, SettingsView.CHECK_CONNETCTION_INTERVAL)
            connectCheckerTimer = task
        }
    }

    fun stopCheckConnection() {
        if (connectCheckerTimer != null) {
            connectCheckerTimer?.cancel()
            connectCheckerTimer = null
        }
    }

    // Follows the same rule as the check task: null means stopped.
    private var displayTimer: TimerTask? = null

    fun startDisplay() {
        if (displayTimer == null) {
            val task = object : TimerTask() {
                override fun run() { runOnUiThread { display() } }
            }
            // Starts at once with no delay. display also advances recordingTime, so this period
            // sets the step of the recording timer.
            Timer().scheduleAtFixedRate(task, 0, SettingsView.DEFAULT_REFRESH_RATE)
            displayTimer = task
        }
    }

    fun stopDisplay() {
        if (displayTimer != null) {
            displayTimer?.cancel()
            displayTimer = null
        }
    }

    private var loggingTimer: TimerTask? = null

    // The recording task normally runs for the whole connection. recordData does nothing unless
    // the record button is selected, so starting or stopping a recording only toggles that button.
    fun startRecording() {
        if (loggingTimer == null) {
            val task = object : TimerTask() {
                override fun run() { runOnUiThread { recordData() } }
            }
            Timer().scheduleAtFixedRate(task, 0, SettingsView.DEFAULT_SAMPLING_INTERVAL)
            loggingTimer = task
        }
    }

    fun stopRecording() {
        if (loggingTimer != null) {
            loggingTimer?.cancel()
            loggingTimer = null
        }
    }
    
    // display forwards the device's unit to this screen whenever it is not null.
    var settingView: SettingsView? = null
    // True while the start view (logo and connect button) is showing. startView sets it and the
    // connect wait task clears it.
    internal var bStartView: Boolean = false
    // The task that blinks the title bar during a device search; startView and setConnectedStatus
    // cancel it.
    private var scrollingTimer: TimerTask? = null
    private var connectWaitTimer: TimerTask? = null
    // Selects which of the two title bar images scrollingView shows next.
    private var scrollingViewFlag: Boolean = true

    // Closes every open dialog on a background touch and consumes the event by returning true. The
    // compression and pressure dialogs also fade blurBlockView here, while MenuView fades its own
    // overlay in showHideView.
    private val tappedBackground = View.OnTouchListener { _, _ ->
        if(!pressureDlg.bHide) {
            fadeIn(blockView = blurBlockView)
            pressureDlg.showHideView()
        }

        if (!compressionDlg.bHide) {
            fadeIn(blockView = blurBlockView)
            compressionDlg.showHideView()
        }

        if (!menuDlg.bHide) {
            menuDlg.showHideView()
        }

        true
    }

    // Each call shows the other title image, so the 200 ms task from connectBtnAction alternates
    // red1, red2, red1 and so on.
    internal fun scrollingView() {
        when (scrollingViewFlag) {
            true -> {
                (viewObjs[LayoutManager.ObjectID.TITLE_BAR] as ImageView)
                    .setImageResource(R.drawable.eepv700_title_bar_red1)
            }
            false -> {
                (viewObjs[LayoutManager.ObjectID.TITLE_BAR] as ImageView)
                    .setImageResource(R.drawable.eepv700_title_bar_red2)
            }
        }
        scrollingViewFlag = !scrollingViewFlag
    }

    // Any other code starts nothing.
    fun goActivity(activity: Int) {
        when (activity) {
            SETTINGS_ACTIVITY -> startActivity(Intent(this, SettingsView::class.java))
            ABOUT_ACTIVITY -> startActivity(Intent(this, AboutView::class.java))
        }
    }

    // Switches the start view to its searching state. The logo moves down, the device image is
    // blurred at level 600 with no fade, and the title starts blinking every 200 ms.
    private fun connectBtnAction() {
        viewObjs[LayoutManager.ObjectID.LOGO_WARN_SUB]?.visibility = View.INVISIBLE
        viewObjs[LayoutManager.ObjectID.LOGO_WARN_MAIN1]?.visibility = View.INVISIBLE
        viewObjs[LayoutManager.ObjectID.LOGO_WARN_MAIN2]?.visibility = View.INVISIBLE
        viewObjs[LayoutManager.ObjectID.CONNECT_BTN]?.visibility = View.INVISIBLE
        viewObjs[LayoutManager.ObjectID.CONNECT_MSG]?.visibility = View.VISIBLE
        getTextView(LayoutManager.ObjectID.CONNECT_MSG).text = getString(R.string.Searching_for_device)
        viewObjs[LayoutManager.ObjectID.DEVICE_IMG]?.visibility = View.VISIBLE
        layout.setViewPos(viewObjs[LayoutManager.ObjectID.LOGO_IMG]!!, LayoutManager.ObjectID.LOGO_IMG_DOWN)
        blurImage(LayoutManager.ObjectID.DEVICE_IMG, LayoutManager.ObjectID.BLUR_DEVICE_IMG, 600.0, 0)

        // Connection checks stop while searching, so checkConnection cannot raise its disconnect
        // dialog; setConnectedStatus(true) starts them again.
        stopCheckConnection()
        DataProvider.connect()

        val task = object : TimerTask() {
            override fun run() {
                runOnUiThread { scrollingView() }
            }
        }
        Timer().scheduleAtFixedRate(task, 0, 200)
        scrollingTimer = task
    }

    // Expands or collapses the graph. The plot is reset and shown or hidden, its view is chosen,
    // and the header labels animate between their normal and DOWN layout slots over 300 ms.
    private fun graphShow(bShow: Boolean) {
        plot.reset()
        plot.show(bShow)

        // Device version 3 follows whichever mode button is selected; other versions use the saved
        // record mode.
        if (DataProtocol.inDeviceVersions(arrayOf(3))) {
            if (getButton(LayoutManager.ObjectID.COMPRESSION_BTN).isSelected) {
                plot.changeView(SettingsView.RecordMode.compression, bRefresh = true)
            }
            if (getButton(LayoutManager.ObjectID.PRESSURE_BTN).isSelected) {
                plot.changeView(SettingsView.RecordMode.pressure, bRefresh = true)
            }
            if (getButton(LayoutManager.ObjectID.VACUUM_BTN).isSelected) {
                plot.changeView(SettingsView.RecordMode.vacuum, bRefresh = true)
            }
        } else {
            plot.changeView(SettingsView.getRecordMode(), bRefresh = true)
        }

        // Only compression uses the TEST_NAME_TXT slot for the test name. Pressure and vacuum use
        // TEST_NAME_VACUUM, which matches the placement that display applies.
        val testNameType = if (getButton(LayoutManager.ObjectID.COMPRESSION_BTN).isSelected) {
            LayoutManager.ObjectID.TEST_NAME_TXT
        } else {
            LayoutManager.ObjectID.TEST_NAME_VACUUM
        }

        // The three arrays are read by index: objectIds[i] moves from slot from[i] to slot to[i].
        // The hide branch lists the same views moving in the reverse direction.
        if (bShow) {
            moveAnimation(
                300,
                arrayOf(
                    LayoutManager.ObjectID.BACKGROUND_TOP, LayoutManager.ObjectID.TEST_NAME_TXT, LayoutManager.ObjectID.NUMBER_TXT,
                    LayoutManager.ObjectID.CYLINDER_TXT, LayoutManager.ObjectID.UNIT_TXT, LayoutManager.ObjectID.PRESSURE_TXT,
                    LayoutManager.ObjectID.CYLN_NUM_TXT),
                arrayOf(
                    LayoutManager.ObjectID.BACKGROUND_TOP, testNameType, LayoutManager.ObjectID.NUMBER_TXT,
                    LayoutManager.ObjectID.CYLINDER_TXT, LayoutManager.ObjectID.UNIT_TXT, LayoutManager.ObjectID.PRESSURE_TXT,
                    LayoutManager.ObjectID.CYLN_NUM_TXT),
                arrayOf(
                    LayoutManager.ObjectID.BACKGROUND_TOP_DOWN, LayoutManager.ObjectID.TEST_NAME_TXT_DOWN, LayoutManager.ObjectID.NUMBER_TXT_DOWN,
                    LayoutManager.ObjectID.CYLINDER_TXT_DOWN, LayoutManager.ObjectID.UNIT_TXT_DOWN, LayoutManager.ObjectID.PRESSURE_TXT_DOWN,
                    LayoutManager.ObjectID.CYLN_NUM_TXT_DOWN)
            )

        } else {
            moveAnimation(
                300,
                arrayOf(
                    LayoutManager.ObjectID.TEST_NAME_TXT, LayoutManager.ObjectID.NUMBER_TXT, LayoutManager.ObjectID.CYLINDER_TXT,
                    LayoutManager.ObjectID.UNIT_TXT, LayoutManager.ObjectID.PRESSURE_TXT, LayoutManager.ObjectID.CYLN_NUM_TXT, LayoutManager.ObjectID.BACKGROUND_TOP),
                arrayOf(
                    LayoutManager.ObjectID.TEST_NAME_TXT_DOWN, LayoutManager.ObjectID.NUMBER_TXT_DOWN, LayoutManager.ObjectID.CYLINDER_TXT_DOWN,
                    LayoutManager.ObjectID.UNIT_TXT_DOWN, LayoutManager.ObjectID.PRESSURE_TXT_DOWN, LayoutManager.ObjectID.CYLN_NUM_TXT_DOWN, LayoutManager.ObjectID.BACKGROUND_TOP_DOWN),
                arrayOf(
                    testNameType, LayoutManager.ObjectID.NUMBER_TXT, LayoutManager.ObjectID.CYLINDER_TXT,
                    LayoutManager.ObjectID.UNIT_TXT, LayoutManager.ObjectID.PRESSURE_TXT, LayoutManager.ObjectID.CYLN_NUM_TXT, LayoutManager.ObjectID.BACKGROUND_TOP))
        }
    }

    // view.id holds the ObjectID ordinal set in createButton and createImageButton, so
    // values()[id] recovers the id. A view with any other id maps to the wrong entry or throws.
    private val buttonListener = View.OnClickListener {view: View ->
        val id: LayoutManager.ObjectID = LayoutManager.ObjectID.values().get(view.id)

        buttonEffectPlay()
        when (id) {
            // The mode buttons act as a radio group: exactly one is selected, and the plot view
            // and saved mode follow it. The matching option dialog toggles while the other one
            // closes.
            LayoutManager.ObjectID.COMPRESSION_BTN -> {
                getButton(LayoutManager.ObjectID.COMPRESSION_BTN).setSelected(true)
                getButton(LayoutManager.ObjectID.PRESSURE_BTN).setSelected(false)
                getButton(LayoutManager.ObjectID.VACUUM_BTN).setSelected(false)
                SettingsView.savePressureMode(SettingsView.RecordMode.compression)
                plot.changeView(SettingsView.RecordMode.compression)
                pressureDlg.hide()
                compressionDlg.showHideView()

                // Only device versions 1 and 2 are told about the mode change; they receive vacuum
                // off plus the unit code for the new mode.
                if (DataProtocol.inDeviceVersions(arrayOf(1, 2))) {
                    DataProvider.send(KEYCODE_VACUUM_OFF + SettingsView.getUnitCodeFromSetting(SettingsView.RecordMode.compression))
                }
            }
            LayoutManager.ObjectID.PRESSURE_BTN -> {
                getButton(LayoutManager.ObjectID.COMPRESSION_BTN).setSelected(false)
                getButton(LayoutManager.ObjectID.PRESSURE_BTN).setSelected(true)
                getButton(LayoutManager.ObjectID.VACUUM_BTN).setSelected(false)
                SettingsView.savePressureMode(SettingsView.RecordMode.pressure)
                plot.changeView(SettingsView.RecordMode.pressure)
                pressureDlg.showHideView()
                compressionDlg.hide()

                if (DataProtocol.inDeviceVersions(arrayOf(1, 2))) {
                    DataProvider.send(KEYCODE_VACUUM_OFF + SettingsView.getUnitCodeFromSetting(SettingsView.RecordMode.pressure))
                }
            }
            // Vacuum has no option dialog. Both dialogs close, the blur is removed, and the
            // display task restarts, because opening a dialog stops it.
            LayoutManager.ObjectID.VACUUM_BTN -> {
                getButton(LayoutManager.ObjectID.COMPRESSION_BTN).setSelected(false)
                getButton(LayoutManager.ObjectID.PRESSURE_BTN).setSelected(false)
                getButton(LayoutManager.ObjectID.VACUUM_BTN).setSelected(true)
                pressureDlg.hide()
                compressionDlg.hide()

                fadeIn(blockView = blurBlockView)
                cleanDisplayScreen()

                startDisplay()

                plot.changeView(SettingsView.RecordMode.vacuum)
                SettingsView.saveRecordMode(SettingsView.RecordMode.vacuum)
                // The sample unit is taken from the device at once, so the record matches the unit
                // now on screen.
                sampleData.setMode(DataProtocol.unitString)

                if (DataProtocol.inDeviceVersions(arrayOf(1, 2))) {
                    DataProvider.send(KEYCODE_VACUUM_ON + SettingsView.getUnitCodeFromSetting(SettingsView.RecordMode.vacuum))
                }

                // On version 3 the saved pressure mode is set to pressure while vacuum is chosen.
                if (DataProtocol.inDeviceVersions(arrayOf(3))) {
                    SettingsView.savePressureMode(SettingsView.RecordMode.pressure)
                }
            }
            // GRAPH_MARK_BTN holds the state and GRAPH_BTN mirrors it, so a tap on either one
            // toggles the graph.
            LayoutManager.ObjectID.GRAPH_BTN, LayoutManager.ObjectID.GRAPH_MARK_BTN -> {
                getImageButton(LayoutManager.ObjectID.GRAPH_MARK_BTN).setSelected(!getImageButton(LayoutManager.ObjectID.GRAPH_MARK_BTN).isSelected)
                getButton(LayoutManager.ObjectID.GRAPH_BTN).setSelected(getImageButton(LayoutManager.ObjectID.GRAPH_MARK_BTN).isSelected)
                graphShow(getImageButton(LayoutManager.ObjectID.GRAPH_MARK_BTN).isSelected)
            }
            LayoutManager.ObjectID.ESC_BTN -> {
                startActivity(Intent(this, ESC_View::class.java))
            }
            // Opening the menu also closes any open option dialog and collapses an expanded graph.
            LayoutManager.ObjectID.MENU_BTN -> {
                menuDlg.showHideView()

                if (!compressionDlg.bHide) {
                    compressionDlg.showHideView()
                }

                if (!pressureDlg.bHide) {
                    pressureDlg.showHideView()
                }

                if (getButton(LayoutManager.ObjectID.GRAPH_BTN).isSelected) {
                    getButton(LayoutManager.ObjectID.GRAPH_BTN).setSelected(false)
                    getImageButton(LayoutManager.ObjectID.GRAPH_MARK_BTN).setSelected(false)
                    graphShow(false)
                }
            }
            // Any open option dialog closes and its blur clears first.
            LayoutManager.ObjectID.RECORD_BTN -> {
                if (!pressureDlg.bHide) {
                    pressureDlg.showHideView()
                }

                if (!compressionDlg.bHide) {
                    compressionDlg.showHideView()
                }
                fadeIn(blockView = blurBlockView)

                // Without a device, a running recording is dropped without opening SaveDlg and the
                // start view opens.
                if (!DataProvider.bConnected) {
                    if (view.isSelected) {
                        view.setSelected(false)
                        fadeIn(blockView = transBlockView)
                        getTextView(LayoutManager.ObjectID.RECORD_TIMER_TXT).text = ""
                        transBlockView.bringToFront()
                        stopRecording()
                    }
                    startView()
                } else {
                    // With a device, each tap toggles recording. Starting dims the bottom area and
                    // raises the record button above the overlay; only the first cylinder opens
                    // the file and swaps MENU and RESULT for ESC. Stopping opens SaveDlg, which
                    // onActivityResult handles.
                    view.setSelected(!view.isSelected)
                    if (view.isSelected) {
                        recordingTime = 0
                        fadeOut(blockView = transBlockView, target = LayoutManager.ObjectID.BACKGROUND_BOTTOM, level = 0.7f)
                        getImageButton(LayoutManager.ObjectID.RECORD_BTN).bringToFront()
                        if (sampleData.cylinderNum == 1) {
                            sampleData.startWriteToFile()
                            viewObjs[LayoutManager.ObjectID.MENU_BTN]?.visibility = View.INVISIBLE
                            viewObjs[LayoutManager.ObjectID.RESULT_BTN]?.visibility = View.INVISIBLE
                            viewObjs[LayoutManager.ObjectID.ESC_BTN]?.visibility = View.VISIBLE
                        }
                    } else {
                        startActivityForResult(Intent(this, SaveDlg::class.java), SAVE_DLG_ACTIVITY)
                    }
                }
            }
            LayoutManager.ObjectID.RESULT_BTN -> {
                startActivity(Intent(this, ResultListView::class.java))
            }
            LayoutManager.ObjectID.CONNECT_BTN -> {
                connectBtnAction()
            }
            // When disconnected, tapping the BLE icon restarts the search from the start view or
            // connects directly from the readout screen. When connected, it does nothing.
            LayoutManager.ObjectID.BLE_STATUS -> {
                if (!DataProvider.bConnected) {
                    if (bStartView) {
                        scrollingTimer?.cancel()
                        connectBtnAction()
                    } else {
                        DataProvider.connect()
                    }
                }
            }
            else -> {}
        }
    }


    // Plays the button feedback and returns true, which consumes the long press so no click
    // follows it.
    private val buttonLongListener = View.OnLongClickListener {
        buttonEffectPlay()
        true
    }

    // Each frame sets width, height, x, y and, for labels, text size to from + (to - from) *
    // value. With AccelerateInterpolator, value is the square of the elapsed fraction, so halfway
    // through a 100 to 300 px width move the width is 100 + 200 * 0.25 = 150 px.
    private fun moveAnimation(duration: Long, objectIds: Array<LayoutManager.ObjectID>, from: Array<LayoutManager.ObjectID>, to: Array<LayoutManager.ObjectID>) {
        var valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
        valueAnimator.setDuration(duration)
        valueAnimator.interpolator = AccelerateInterpolator()
        valueAnimator.addUpdateListener {
            val value = it.animatedValue as Float

            for (i in 0 until objectIds.size) {
                //--- width ---
                viewObjs[objectIds[i]]?.layoutParams?.width = layout.getSize(from[i]).width +
                        ((layout.getSize(to[i]).width - layout.getSize(from[i]).width) * value).toInt()

                //--- height ---
                viewObjs[objectIds[i]]?.layoutParams?.height = layout.getSize(from[i]).height +
                        ((layout.getSize(to[i]).height - layout.getSize(from[i]).height) * value).toInt()

                viewObjs[objectIds[i]]?.x = layout.getX(from[i]) +
                        (layout.getX(to[i])- layout.getX(from[i])) * value

                viewObjs[objectIds[i]]?.y = layout.getY(from[i]) +
                        (layout.getY(to[i]) - layout.getY(from[i])) * value

                if (layout.getObjType(objectIds[i]) == LayoutManager.ObjectType.LABEL_TYPE) {
                    val textSize = layout.getTextSize(from[i]) +
                            (layout.getTextSize(to[i]) - layout.getTextSize(from[i])) * value

                    // Text size is applied in raw pixels, the same unit objPosition uses.
                    getTextView(objectIds[i]).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                }
            }
        }
        valueAnimator.start()
    }

    // The create helpers only build a view and register it in viewObjs under its id at FRONT z;
    // initViewObject adds them all to the layout afterwards. bHide selects INVISIBLE, so hidden
    // views still take part in layout.
    private fun createTextView(objectID: LayoutManager.ObjectID, title: String, textFont: String = "Roboto-Regular.ttf", alignment: Int = Gravity.START, color: Int, bHide: Boolean = false) {
        val textView = TextView(this).apply {
            text = title
            typeface = Typeface.createFromAsset(assets, textFont)
            setTextColor(color)
            gravity = alignment
            setPadding(0, 0, 0, 0)
            visibility = when(bHide) {
                true -> View.INVISIBLE
                false -> View.VISIBLE
            }
            z = Z_ORDER.FRONT.value
        }
        viewObjs[objectID] = textView
    }

    private fun createImageView(objectID: LayoutManager.ObjectID, resId: Int? = null, backColor: Int? = null, scaletype: ImageView.ScaleType = ImageView.ScaleType.FIT_XY, bHide: Boolean = false) {
        val imageView = ImageView(this).apply {
            scaleType = scaletype
            setPadding(0, 0, 0, 0)
            if (resId != null) { setImageResource(resId) }
            if (backColor != null) { setBackgroundColor(backColor) }
            visibility = when(bHide) {
                true -> View.INVISIBLE
                false -> View.VISIBLE
            }
            z = Z_ORDER.FRONT.value
        }
        viewObjs[objectID] = imageView
    }

    // The text is downColor when pressed or selected and upColor otherwise. The background shows
    // downBackImg when selected and upBackImg otherwise. Text size comes from MainActivity.layout,
    // which must already be assigned.
    private fun createButton(objectID: LayoutManager.ObjectID, title: String? = null, textFont: String = "Roboto-Regular.ttf", upColor: Int = Color.BLACK, downColor: Int = Color.GREEN,
    upBackImg: Int?=null, downBackImg: Int?=null, bHide: Boolean = false, bLongClick: Boolean = false) {
        val button = Button(this).apply {
            text = title ?: ""

            setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.layout.getTextSize(objectID))

            // ColorStateList takes the first matching state set, so pressed wins over selected and
            // selected wins over plain enabled.
            setTextColor(
                ColorStateList(
                    arrayOf(
                        intArrayOf(android.R.attr.state_pressed),
                        intArrayOf(android.R.attr.state_selected),
                        intArrayOf(android.R.attr.state_enabled)
                    ),
                    intArrayOf(downColor, downColor, upColor)
                )
            )

            // Selected is added before enabled because StateListDrawable also takes the first
            // match; in the other order, a selected and enabled button would show the up image.
            val drawables = StateListDrawable()
            if (downBackImg != null) {
                drawables.addState(intArrayOf(android.R.attr.state_selected), getDrawable(downBackImg))
            }

            if (upBackImg != null) {
                drawables.addState(intArrayOf(android.R.attr.state_enabled), getDrawable(upBackImg))
            }
            background = drawables

            setOnClickListener (buttonListener)
            // buttonListener decodes this ordinal id back into an ObjectID.
            id = objectID.ordinal

            typeface = Typeface.createFromAsset(assets, textFont)
            setPadding(0, 0, 0, 0)

            visibility = when(bHide) {
                true -> View.INVISIBLE
                false -> View.VISIBLE
            }

            if (bLongClick) {
                isLongClickable = true
                setOnLongClickListener(buttonLongListener)
            }
            z = Z_ORDER.FRONT.value
        }
        viewObjs[objectID] = button
    }

    // Follows the same state rules as createButton, applied to both the foreground image and the
    // background. upImage is required: a null one makes the !! throw.
    private fun createImageButton(objectID: LayoutManager.ObjectID, upImage: Int? = null, downImage: Int? = null, upBackImg: Int?=null, downBackImg: Int?=null, bHide: Boolean = false, bLongClick: Boolean = false) {
        val imageBtn = ImageButton(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER

            val drawables = StateListDrawable()
            if (downImage != null) {
                drawables.addState(intArrayOf(android.R.attr.state_selected),  getDrawable(downImage))
            }

            drawables.addState(intArrayOf(android.R.attr.state_enabled),  getDrawable(upImage!!))

            setImageDrawable(drawables)

            val backDrawables = StateListDrawable()
            if (downBackImg != null) {
                backDrawables.addState(intArrayOf(android.R.attr.state_selected),  getDrawable(downBackImg))
            }

            if (upBackImg != null) {
                backDrawables.addState(intArrayOf(android.R.attr.state_enabled),  getDrawable(upBackImg))
            }
            background = backDrawables

            setOnClickListener (buttonListener)
            id = objectID.ordinal

            // Adds 2 dp of horizontal padding, which Anko converts to pixels for this screen.
            setPadding(this@MainActivity.dip(2), 0, this@MainActivity.dip(2), 0)

            visibility = when(bHide) {
                true -> View.INVISIBLE
                false -> View.VISIBLE
            }

            if (bLongClick) {
                isLongClickable = true
                setOnLongClickListener(buttonLongListener)
            }

            z = Z_ORDER.FRONT.value
        }
        viewObjs[objectID] = imageBtn
    }

    // Applies LayoutManager geometry to every registered view and pixel text sizes to labels and
    // buttons. A LABEL_TYPE entry must be a TextView and a BUTTON_TYPE entry a Button, or the cast
    // throws. The plot is then refreshed with the graph rectangle.
    private fun objPosition() {
        for ((key, value) in viewObjs.entries) {
            layout.setViewPos(value, key)
            when (layout.getObjType(key)) {
                LayoutManager.ObjectType.LABEL_TYPE -> {
                    (value as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.getTextSize(key))
                }
                LayoutManager.ObjectType.BUTTON_TYPE -> {
                    (value as Button).setTextSize(TypedValue.COMPLEX_UNIT_PX, layout.getTextSize(key))
                }
                else -> {}
            }
        }
        plot.refresh(layout.getRect(LayoutManager.ObjectID.GRAPH_SHOW))
    }

    // Loads a saved record so testing can continue on it. recordMode and recordOption are stored
    // ordinals, so a value outside the enum range throws in values().get. The screen enters the
    // recording layout the same way the record button does, but the record button itself is not
    // selected here.
    fun setRecordData(data: Samples) {
        val mode = SettingsView.RecordMode.values().get(data.recordMode)
        val option = SettingsView.RecordOption.values().get(data.recordOption)
        SettingsView.saveRecordMode(mode)
        if (mode == SettingsView.RecordMode.compression) {
            SettingsView.saveCompressionOption(option)
        } else if (mode == SettingsView.RecordMode.pressure) {
            SettingsView.savePressureOption(option)
        }

        getButton(LayoutManager.ObjectID.VACUUM_BTN).setSelected(false)
        getButton(LayoutManager.ObjectID.COMPRESSION_BTN).setSelected(false)
        getButton(LayoutManager.ObjectID.PRESSURE_BTN).setSelected(false)
        when(mode) {
            SettingsView.RecordMode.compression-> getButton(LayoutManager.ObjectID.COMPRESSION_BTN).setSelected(true)
            SettingsView.RecordMode.pressure -> getButton(LayoutManager.ObjectID.PRESSURE_BTN).setSelected(true)
            SettingsView.RecordMode.vacuum -> getButton(LayoutManager.ObjectID.VACUUM_BTN).setSelected(true)
        }

        sampleData = data

        fadeOut(blockView = transBlockView, target = LayoutManager.ObjectID.BACKGROUND_BOTTOM, level = 0.7f)
        getImageButton(LayoutManager.ObjectID.RECORD_BTN).bringToFront()
        sampleData.startWriteToFile()
        viewObjs[LayoutManager.ObjectID.MENU_BTN]?.visibility = View.INVISIBLE
        viewObjs[LayoutManager.ObjectID.RESULT_BTN]?.visibility = View.INVISIBLE
        viewObjs[LayoutManager.ObjectID.ESC_BTN]?.visibility = View.VISIBLE
        // A record whose first sample is marked retest repeats the current cylinder; otherwise it
        // moves on to the next one.
        if(!sampleData.get(0).bRetest) {
            sampleData.setNextCylinder()
        } else {
            sampleData.currentCylinderReset()
        }
    }

    // Runs on each sampling tick and acts only while the record button is selected.
    internal fun recordData() {
        if (getImageButton(LayoutManager.ObjectID.RECORD_BTN).isSelected) {
            // A lost connection shows a notice and opens SaveDlg at once so the partial test can
            // be kept. Deselecting the button stops later ticks from acting.
            if (!DataProvider.bConnected) {
                var msgDialog: AlertDialog.Builder = AlertDialog.Builder(this@MainActivity)
                msgDialog.setCancelable(false)
                msgDialog.setTitle(getString(R.string.Information))
                msgDialog.setMessage(getString(R.string.Device_is_not_connected))
                msgDialog.setPositiveButton(getString(R.string.OK), {dlg:DialogInterface?, which:Int ->
                    dlg?.dismiss()
                })
                msgDialog.show()
                startActivityForResult(Intent(this, SaveDlg::class.java), SAVE_DLG_ACTIVITY)
                getImageButton(LayoutManager.ObjectID.RECORD_BTN).setSelected(false)

            } else if (!sampleData.addSamples(DataProtocol.measuredValue)) {
                val i = Intent(this, SaveDlg::class.java)
                i.putExtra("max number is saved", true)
                startActivityForResult(i, SAVE_DLG_ACTIVITY)
                getImageButton(LayoutManager.ObjectID.RECORD_BTN).setSelected(false)
            }
        }
    }

    // Runs on every refresh tick on the UI thread. It keeps the mode in step with the device,
    // follows unit changes, feeds the graph, and redraws the readouts and the recording timer.
    fun display() {
        // Caps defaultFileNum at one above maxDefaultFileNum; for example, with a maximum of 20, a
        // value of 25 becomes 21.
        if (Samples.maxDefaultFileNum+1 < sampleData.defaultFileNum) {
            sampleData.defaultFileNum = Samples.maxDefaultFileNum+1
        }

        // When bDeviceFun is set, any mismatch between the saved vacuum state and
        // DataProtocol.bVacuum is corrected toward the device.
        if (DataProtocol.bDeviceFun) {
            settingView?.setUnitButton(DataProtocol.unitString)

            if ((SettingsView.getRecordMode() == SettingsView.RecordMode.vacuum) != DataProtocol.bVacuum ) {
                if (DataProtocol.bVacuum) {
                    // On versions 1 and 2 the buttons, plot and saved mode switch to match the
                    // device; on other versions only the dialogs close and the blur clears.
                    if (DataProtocol.inDeviceVersions(arrayOf(1, 2))) {
                        getButton(LayoutManager.ObjectID.COMPRESSION_BTN).setSelected(false)
                        getButton(LayoutManager.ObjectID.PRESSURE_BTN).setSelected(false)
                        getButton(LayoutManager.ObjectID.VACUUM_BTN).setSelected(true)
                        plot.changeView(SettingsView.RecordMode.vacuum)
                        SettingsView.saveRecordMode(SettingsView.RecordMode.vacuum)
                    }

                    compressionDlg.hide()
                    pressureDlg.hide()

                    fadeIn(blockView = blurBlockView)
                    cleanDisplayScreen()

                    // A running record on versions 1 and 2 switches its unit and restarts the
                    // elapsed time.
                    if (sampleData.bWriteToFile && DataProtocol.inDeviceVersions(arrayOf(1, 2))) {
                        sampleData.setMode(SettingsView.getUnitStringFromSetting(SettingsView.RecordMode.vacuum))
                        recordingTime = 0
                    }
                } else {
                    if (DataProtocol.inDeviceVersions(arrayOf(1, 2))) {
                        getButton(LayoutManager.ObjectID.COMPRESSION_BTN).setSelected(false)
                        getButton(LayoutManager.ObjectID.PRESSURE_BTN).setSelected(true)
                        getButton(LayoutManager.ObjectID.VACUUM_BTN).setSelected(false)
                        // Leaving vacuum returns to the saved pressure mode, and the PRESSURE
                        // button is selected whatever getPressureMode returns.
                        plot.changeView(SettingsView.getPressureMode())
                        SettingsView.saveRecordMode(SettingsView.getPressureMode())
                    }

                    compressionDlg.hide()
                    pressureDlg.hide()

                    fadeIn(blockView = blurBlockView)
                    cleanDisplayScreen()

                    if (sampleData.bWriteToFile && DataProtocol.inDeviceVersions(arrayOf(1, 2))) {
                        sampleData.setMode(SettingsView.getUnitStringFromSetting(SettingsView.getPressureMode()))
                        recordingTime = 0
                    }
                }
            }
        }

        // A unit change on the device is adopted by the sample store and saved as a unit code. The
        // plot then redraws for whichever mode button is selected, using vacuum when neither of
        // the other two is.
        if (sampleData.unitString != DataProtocol.unitString) {
            sampleData.setMode(DataProtocol.unitString)

            SettingsView.saveUnitCode(SettingsView.unitString2Code(DataProtocol.unitString, DataProtocol.bVacuum))

            val rMode: SettingsView.RecordMode
            if (getButton(LayoutManager.ObjectID.COMPRESSION_BTN).isSelected) {
                rMode = SettingsView.RecordMode.compression
            }
            else if (getButton(LayoutManager.ObjectID.PRESSURE_BTN).isSelected) {
                rMode = SettingsView.RecordMode.pressure
            }
            else
                rMode = SettingsView.RecordMode.vacuum

            plot.changeView(rMode, bRefresh = true)
        }

        // Points go into the graph only while connected and while the graph is expanded.
        if (DataProvider.bConnected && getImageButton(LayoutManager.ObjectID.GRAPH_MARK_BTN).isSelected) {
            plot.insert(DataProtocol.measuredValue)
        }

        // The label reads Vacuum whenever the device reports vacuum. It reads Pressure when the
        // saved mode is vacuum but the device does not report it, and otherwise the saved mode's
        // own name.
        getTextView(LayoutManager.ObjectID.PRESSURE_TXT).text = if (DataProtocol.bVacuum) {
            Settings.getString(R.string.Vacuum)
        } else if (SettingsView.getRecordMode() == SettingsView.RecordMode.vacuum) {
            Settings.getString(R.string.Pressure)
        } else {
            SettingsView.getRecordModeString()
        }
        // Example: cylinder 2 of 4 shows ":2/4".
        getTextView(LayoutManager.ObjectID.CYLN_NUM_TXT).text =
                ":${sampleData.cylinderNum}/${sampleData.nTotalCylinder}"
        getTextView(LayoutManager.ObjectID.TEST_NAME_TXT).text =
                if (sampleData.title.length == 0) { sampleData.makeTitle() } else sampleData.title

        // On version 3 the record's mode follows the selected button on every tick.
        if (DataProtocol.inDeviceVersions(arrayOf(3))) {
            if (getButton(LayoutManager.ObjectID.COMPRESSION_BTN).isSelected) {
                sampleData.recordMode = SettingsView.RecordMode.compression.ordinal
            }
            if (getButton(LayoutManager.ObjectID.PRESSURE_BTN).isSelected) {
                sampleData.recordMode = SettingsView.RecordMode.pressure.ordinal
            }
            if (getButton(LayoutManager.ObjectID.VACUUM_BTN).isSelected) {
                sampleData.recordMode = SettingsView.RecordMode.vacuum.ordinal
            }
        }

        // The cylinder counter appears only for compression outside the start view. The test name
        // then uses TEST_NAME_TXT and the other modes use TEST_NAME_VACUUM; an expanded graph uses
        // TEST_NAME_TXT_DOWN in both cases.
        if (!bStartView && sampleData.recordMode != SettingsView.RecordMode.vacuum.ordinal && sampleData.recordMode != SettingsView.RecordMode.pressure.ordinal) {
            getTextView(LayoutManager.ObjectID.CYLN_NUM_TXT).visibility = View.VISIBLE
            getTextView(LayoutManager.ObjectID.CYLINDER_TXT).visibility = View.VISIBLE
            layout.setViewPos(getTextView(LayoutManager.ObjectID.TEST_NAME_TXT),
                    if (getButton(LayoutManager.ObjectID.GRAPH_BTN).isSelected) LayoutManager.ObjectID.TEST_NAME_TXT_DOWN
                    else LayoutManager.ObjectID.TEST_NAME_TXT)
        } else {
            getTextView(LayoutManager.ObjectID.CYLN_NUM_TXT).visibility = View.INVISIBLE
            getTextView(LayoutManager.ObjectID.CYLINDER_TXT).visibility = View.INVISIBLE
            layout.setViewPos(getTextView(LayoutManager.ObjectID.TEST_NAME_TXT),
                    if (getButton(LayoutManager.ObjectID.GRAPH_BTN).isSelected) LayoutManager.ObjectID.TEST_NAME_TXT_DOWN
                    else LayoutManager.ObjectID.TEST_NAME_VACUUM)
        }


        getTextView(LayoutManager.ObjectID.NUMBER_TXT).text = DataProtocol.valueString
        getTextView(LayoutManager.ObjectID.UNIT_TXT).text = DataProtocol.unitString


        // Example: after 125000 ms the timer reads 125 / 60 = 2 minutes and 125 % 60 = 5 seconds,
        // shown as "02:05".
        if (getImageButton(LayoutManager.ObjectID.RECORD_BTN).isSelected) {
            recordingTime += SettingsView.DEFAULT_REFRESH_RATE.toInt()
            getTextView(LayoutManager.ObjectID.RECORD_TIMER_TXT).text = String.format("%02d:%02d", recordingTime/1000/60, recordingTime/1000 % 60)
        } else {
            getTextView(LayoutManager.ObjectID.RECORD_TIMER_TXT).text = ""
        }
    }

    // A heartbeat check: DataProtocol.bGetData must become true again between two checks. If it is
    // still false, checks stop and a dialog offers to continue (disconnect) or exit; when the
    // window is not shown, the link is dropped without a dialog. If it is true, it is cleared for
    // the next interval.
    internal fun checkConnection() {
        if (!DataProtocol.bGetData) {
            stopCheckConnection()
            runOnUiThread{
                if (window.decorView.rootView.isShown) {
                    var msgDialog: AlertDialog.Builder = AlertDialog.Builder(this@MainActivity)
                    msgDialog.setCancelable(false)

                    msgDialog.setTitle(getString(R.string.msg_ble_disconnected))
                    msgDialog.setMessage(getString(R.string.msg_disconnected_msg))

                    msgDialog.setPositiveButton(getString(R.string.msg_Continue), { dlg: DialogInterface, which: Int ->
                        DataProvider.disConnect()
                        dlg.dismiss()
                    })
                    msgDialog.setNegativeButton(getString(R.string.msg_Exit), { dlg: DialogInterface, which: Int ->
                        finish()
                    })

                    msgDialog.show()
                } else {
                    DataProvider.disConnect()
                }
            }
        } else {
            DataProtocol.bGetData = false
        }
    }

    // These typed lookups cast without checking. Asking for an id that holds another view type
    // throws ClassCastException, and getView throws when the id is absent.
    private fun getButton(objectID: LayoutManager.ObjectID): Button { return viewObjs[objectID] as Button }
    fun getImageButton(objectID: LayoutManager.ObjectID) : ImageButton { return viewObjs[objectID] as ImageButton }
    fun getTextView(objectID: LayoutManager.ObjectID): TextView { return viewObjs[objectID] as TextView }
    fun getView(objectID: LayoutManager.ObjectID) : View { return viewObjs[objectID]!! }

    // Values used as View z; a larger value draws above a smaller one.
    enum class Z_ORDER(val value: Float) {
        SUPER_FRONT(5f), TOP1_FRONT(4f), TOP2_FRONT(3f), MIDDLE_FRONT(2f), FRONT(1f), BACK(0f)
    }

    // Ids with no registered view are skipped.
    private fun changeZorder(objList : Array<LayoutManager.ObjectID>, pos: Z_ORDER) {
        for (obj in objList) { viewObjs[obj]?.setZ(pos.value) }
    }

    private fun changeZorder(viewList: Array<View>, pos: Z_ORDER) {
        for (view in viewList) { view.setZ(pos.value) }
    }

    // Replaces a view with a blurred copy. The blur view takes the source's layout params and
    // position, and the source is drawn to a bitmap. That bitmap is scaled so both sides fit
    // within level pixels, blurred at radius 25 with RenderScript, and cross-faded in over
    // duration. An invisible source is skipped.
    fun blurImage(objId: LayoutManager.ObjectID, blurObjId: LayoutManager.ObjectID, level: Double, duration: Long = 300) {
        if (viewObjs[objId]?.visibility == View.INVISIBLE) {
            return
        }

        viewObjs[blurObjId]?.setLayoutParams(viewObjs[objId]?.layoutParams)
        viewObjs[blurObjId]?.x = viewObjs[objId]!!.x
        viewObjs[blurObjId]?.y = viewObjs[objId]!!.y

        // The source must already be laid out, because a zero width or height makes createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(viewObjs[objId]!!.width, viewObjs[objId]!!.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        viewObjs[objId]?.draw(canvas)

        val rs = RenderScript.create(this)

        // Example: a 400 x 100 view at level 200 gives ratio min(0.5, 2.0) = 0.5, so a 200 x 50
        // bitmap is blurred. A lower level keeps fewer pixels, so the fixed radius covers more of
        // the picture once it is drawn back at view size.
        var ratio = Math.min(level / bitmap.width, level / bitmap.height)

        val scaledBitmap = Bitmap.createScaledBitmap(
                bitmap,
                Math.round(bitmap.width * ratio).toInt(), Math.round(bitmap.height * ratio).toInt(),true
        )

        val outBitmap = Bitmap.createBitmap(scaledBitmap.width, scaledBitmap.height, Bitmap.Config.ARGB_8888)

        val input = Allocation.createFromBitmap(rs, scaledBitmap, Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_GRAPHICS_TEXTURE)
        val output = Allocation.createFromBitmap(rs, outBitmap)

        val script = ScriptIntrinsicBlur.create(rs, input.element)
        // 25 is the largest radius ScriptIntrinsicBlur accepts.
        script.setRadius(25f)
        script.setInput(input)
        script.forEach(output)
        output.copyTo(outBitmap)

        // The blurred pixels are already copied into outBitmap, so the RenderScript context is no
        // longer needed.
        rs.destroy()

        val imageView = viewObjs[blurObjId] as ImageView
        imageView.setImageBitmap(outBitmap)
        viewObjs[blurObjId]?.visibility = View.VISIBLE

        val valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
        valueAnimator.setDuration(duration)
        // The blur's alpha goes from 0 to 1 while the source's goes from 1 to 0, so the two swap
        // without a visible jump.
        valueAnimator.addUpdateListener {
            viewObjs[blurObjId]?.alpha = it.animatedValue as Float
            viewObjs[objId]?.alpha = 1 - (it.animatedValue as Float)
        }
        valueAnimator.start()
    }

    // Reverses blurImage: the blur fades out, the source fades back in, and the blur view becomes
    // GONE at the end. A blur view that is already GONE, whether never blurred or already cleared,
    // is skipped.
    fun cleanImage(objId: LayoutManager.ObjectID, blurObjId: LayoutManager.ObjectID, duration: Long = 300) {
        if (viewObjs[blurObjId]?.visibility == View.GONE) {
            return
        }

        val valueAnimator = ValueAnimator.ofFloat(1.0f, 0.0f)

        valueAnimator.setDuration(duration)
        valueAnimator.addUpdateListener {
            viewObjs[blurObjId]?.alpha = it.animatedValue as Float
            viewObjs[objId]?.alpha = 1 - (it.animatedValue as Float)
        }
        valueAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator?) {
            }

            override fun onAnimationEnd(p0: Animator?) {
                viewObjs[blurObjId]?.visibility = View.GONE
                viewObjs[blurObjId]?.invalidate()
                viewObjs[blurObjId]?.requestLayout()
            }

            override fun onAnimationCancel(p0: Animator?) {
            }

            override fun onAnimationStart(p0: Animator?) {
            }
        })
        valueAnimator.start()
    }

    // Creates one ImageView per blur id, GONE until blurImage fills it. They are added to
    // mainLayout directly because initViewObject's add loop has already run.
    private fun initBlurImageView() {
        for ((_, blurObjId) in blurViewMap) {
            viewObjs[blurObjId] = ImageView(this)
            mainLayout.addView(viewObjs[blurObjId])
            viewObjs[blurObjId]?.visibility = View.GONE
            viewObjs[blurObjId]?.z = Z_ORDER.FRONT.value
        }
    }

    private fun deleteBlurImageView() {
        for ((_, blurObjId) in blurViewMap) {
            mainLayout.removeView(viewObjs[blurObjId])
            viewObjs.remove(blurObjId)
        }
    }

    // True while a screen blur that started within the last second is running; the reset runs on a
    // Timer thread, not the UI thread.
    var bBlurringScreen = false

    // Maps each source view id to the overlay that shows its blurred copy. blurDisplayScreen and
    // cleanDisplayScreen walk this map, so adding a pair here adds that view to both.
    private val blurViewMap: Map<LayoutManager.ObjectID, LayoutManager.ObjectID>  = mapOf(
            LayoutManager.ObjectID.NUMBER_TXT to LayoutManager.ObjectID.BLUR_NUMBER_TXT,
            LayoutManager.ObjectID.BLE_STATUS to LayoutManager.ObjectID.BLUR_BLE_STATUS,
            LayoutManager.ObjectID.GRAPH_BTN to LayoutManager.ObjectID.BLUR_GRAPH_BTN,
            LayoutManager.ObjectID.GRAPH_MARK_BTN to LayoutManager.ObjectID.BLUR_GRAPH_MARK_BTN,
            LayoutManager.ObjectID.TEST_NAME_TXT to LayoutManager.ObjectID.BLUR_TEST_NAME_TXT,
            LayoutManager.ObjectID.CYLINDER_TXT to LayoutManager.ObjectID.BLUR_CYLINDER_TXT,
            LayoutManager.ObjectID.CYLN_NUM_TXT to LayoutManager.ObjectID.BLUR_CYLN_NUM_TXT,
            LayoutManager.ObjectID.PRESSURE_TXT to LayoutManager.ObjectID.BLUR_PRESSURE_TXT,
            LayoutManager.ObjectID.UNIT_TXT to LayoutManager.ObjectID.BLUR_UNIT_TXT,
            LayoutManager.ObjectID.PLOT to LayoutManager.ObjectID.BLUR_PLOT,
            LayoutManager.ObjectID.DEVICE_IMG to LayoutManager.ObjectID.BLUR_DEVICE_IMG
    )


    // Blur level per overlay for blurDisplayScreen; an overlay with no entry, such as
    // BLUR_NUMBER_TXT, uses 400.
    private val blurViewLevel: Map<LayoutManager.ObjectID, Double> = mapOf(
            LayoutManager.ObjectID.BLUR_BLE_STATUS to 200.0,
            LayoutManager.ObjectID.BLUR_GRAPH_BTN to 200.0,
            LayoutManager.ObjectID.BLUR_GRAPH_MARK_BTN to 100.0,
            LayoutManager.ObjectID.BLUR_TEST_NAME_TXT to 1000.0,
            LayoutManager.ObjectID.BLUR_CYLINDER_TXT to 600.0,
            LayoutManager.ObjectID.BLUR_CYLN_NUM_TXT to 200.0,
            LayoutManager.ObjectID.BLUR_PRESSURE_TXT to 800.0,
            LayoutManager.ObjectID.BLUR_PLOT to 800.0
    )

    // Blurs every mapped view at once. A second call within 1000 ms returns without doing
    // anything, so repeated dialog opens do not restart the blur.
    fun blurDisplayScreen() {
        runOnUiThread{
            if (bBlurringScreen) {
                return@runOnUiThread
            }

            val duration: Long = 1000
            Timer().schedule(object: TimerTask(){
                override fun run() {
                    bBlurringScreen = false
                }
            }, duration)

            bBlurringScreen = true
            for ((objId, blurObjId) in blurViewMap) {
                blurImage(objId, blurObjId, blurViewLevel[blurObjId] ?: 400.0)
            }
        }
    }

    // Has no guard: each call starts a fade-out for every blur view that is not already GONE.
    fun cleanDisplayScreen(duration: Long = 300) {
        runOnUiThread{
            for ((objId, blurObjId) in blurViewMap) {
                cleanImage(objId, blurObjId, duration)
            }
        }
    }

    // Hides an overlay. Its alpha animates from its current value to 0, and it then becomes
    // INVISIBLE so it no longer receives touches. With animation false, both happen at once.
    fun fadeIn(duration: Int = 300, blockView: View, animation: Boolean = true) {
        if( animation ) {
            val valueAnimator = ValueAnimator.ofFloat(blockView.alpha, 0.0f)

            valueAnimator.setDuration(duration.toLong())
            valueAnimator.addUpdateListener {
                blockView.alpha = it.animatedValue as Float
            }
            valueAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(p0: Animator?) {
                }

                override fun onAnimationEnd(p0: Animator?) {
                    blockView.visibility = View.INVISIBLE
                    blockView.invalidate()
                    blockView.requestLayout()
                }

                override fun onAnimationCancel(p0: Animator?) {
                }

                override fun onAnimationStart(p0: Animator?) {
                }
            })
            valueAnimator.start()
        } else {
            blockView.alpha = 0.0f
            blockView.visibility = View.INVISIBLE
        }
    }

    // Shows an overlay. It is sized and placed over the target's rectangle, made visible, and its
    // alpha rises from 0 to level; a duration of 0 sets level at once.
    fun fadeOut(duration: Int = 300, blockView: View, target: LayoutManager.ObjectID = LayoutManager.ObjectID.BACKGROUND_TOP, level: Float = 0.5f) {
        layout.setViewPos(blockView, target)
        blockView.visibility = View.VISIBLE

        if (duration > 0) {
            val valueAnimator = ValueAnimator.ofFloat(0.0f, level)
            valueAnimator.setDuration(duration.toLong())
            valueAnimator.addUpdateListener {
                blockView.alpha = it.animatedValue as Float
            }
            valueAnimator.start()
        } else {
            blockView.alpha = level
        }
    }

    // Builds every screen object into viewObjs, then adds them all to mainLayout. HashMap
    // iteration order is unspecified, so the bringToFront calls give no dependable order; the z
    // values set in onCreate decide the stacking.
    private fun initViewObject() {
        createImageView(LayoutManager.ObjectID.BACKGROUND_TOP, backColor = color(235, 234, 234))

        createImageView(LayoutManager.ObjectID.TITLE_BAR, R.drawable.eepv700_title_bar)

        createImageButton(LayoutManager.ObjectID.BLE_STATUS, R.drawable.eepv700_ble_off_icon, R.drawable.eepv700_ble_on_icon)

        createImageButton(LayoutManager.ObjectID.MENU_BTN, R.drawable.eepv700_menu_btn)

        createButton(LayoutManager.ObjectID.ESC_BTN, getString(R.string.ESC), upColor = Color.WHITE, downColor = Color.BLUE, bHide = true)

        createButton(LayoutManager.ObjectID.RESULT_BTN, getString(R.string.RESULTS), upColor = Color.WHITE, downColor = Color.BLUE)
        getButton(LayoutManager.ObjectID.RESULT_BTN).setGravity(Gravity.RIGHT)

        createButton(LayoutManager.ObjectID.GRAPH_BTN, getString(R.string.GRAPH), upColor = color(12, 63, 99), downColor = color(12, 63, 99), bHide = true)

        createImageButton(LayoutManager.ObjectID.GRAPH_MARK_BTN, R.drawable.eepv700_expand_mark, R.drawable.eepv700_shrink_mark, bHide = true)

        createImageView(LayoutManager.ObjectID.LOGO_IMG, R.drawable.eepv700_logo_img, bHide = true)

        createImageView(LayoutManager.ObjectID.DEVICE_IMG, R.drawable.eepv700_device_img)

        createTextView(LayoutManager.ObjectID.LOGO_WARN_MAIN1, getString(R.string.WARNING_DO_NOT_EXCEED_500_PSI), alignment = Gravity.CENTER, color = Color.rgb(236, 30, 36), bHide = true)

        createTextView(LayoutManager.ObjectID.LOGO_WARN_MAIN2, getString(R.string.WARNING_DO_NOT_EXCEED_1000_PSI), alignment = Gravity.CENTER, color = Color.rgb(236, 30, 36), bHide = true)

        createTextView(LayoutManager.ObjectID.LOGO_WARN_SUB, getString(R.string.Doing_so_will_damage_the_unit), textFont = "Roboto-Light.ttf", alignment = Gravity.CENTER, color = Color.rgb(236, 30, 36), bHide = true)

        createTextView(LayoutManager.ObjectID.CONNECT_MSG, getString(R.string.Searching_for_device), alignment = Gravity.CENTER, color = Color.rgb(103, 103, 103), bHide = true)

        createButton(LayoutManager.ObjectID.CONNECT_BTN, getString(R.string.Connect), textFont = "Roboto-Bold.ttf", upColor = Color.WHITE, downColor = Color.WHITE, upBackImg = R.drawable.eepv700_connect_back, bHide = true)
        // The bottom padding is a fifth of the button's layout height, 20 px for a 100 px button,
        // which lifts the label above the centre.
        viewObjs[LayoutManager.ObjectID.CONNECT_BTN]?.setPadding(0, 0, 0, layout.getHeight(LayoutManager.ObjectID.CONNECT_BTN)/5)

        createTextView(LayoutManager.ObjectID.TEST_NAME_TXT, "Test 4", color = color(51,51,51), bHide = true)

        createTextView(LayoutManager.ObjectID.CYLINDER_TXT, getString(R.string.CURRENT_CYLINDER), textFont = "Roboto-Light.ttf", alignment = Gravity.START, color = color(122, 122, 122), bHide = true)

        createTextView(LayoutManager.ObjectID.CYLN_NUM_TXT, "1/4", textFont = "Roboto-Medium.ttf", alignment = Gravity.START, color = color(122, 122, 122), bHide = true)

        createTextView(LayoutManager.ObjectID.PRESSURE_TXT, getString(R.string.Compression), color = color(103, 103, 103), bHide = true)

        createTextView(LayoutManager.ObjectID.UNIT_TXT, "psi", alignment = Gravity.END, color = color(103, 103, 103), bHide = true)

        createTextView(LayoutManager.ObjectID.NUMBER_TXT, "000.0", alignment = Gravity.CENTER, color = color(66, 66, 67), bHide = true)

        createTextView(LayoutManager.ObjectID.RECORD_TIMER_TXT, " ", alignment = Gravity.CENTER, color = color(122, 122, 122))

        createImageView(LayoutManager.ObjectID.BACKGROUND_BOTTOM, backColor = color(66, 66, 67))

        createButton(LayoutManager.ObjectID.COMPRESSION_BTN, getString(R.string.COMPRESSION), upColor = Color.WHITE, downColor = color(66,66,67),
                upBackImg = R.drawable.eepv700_btn_up, downBackImg = R.drawable.eepv700_btn_down)

        createButton(LayoutManager.ObjectID.PRESSURE_BTN, getString(R.string.PRESSURE), upColor = Color.WHITE, downColor = color(66,66,67),
                upBackImg = R.drawable.eepv700_btn_up, downBackImg = R.drawable.eepv700_btn_down)

        createButton(LayoutManager.ObjectID.VACUUM_BTN, getString(R.string.VACUUM), upColor = Color.WHITE, downColor = color(66, 66, 67),
                upBackImg = R.drawable.eepv700_btn_up, downBackImg = R.drawable.eepv700_btn_down)

        createImageButton(LayoutManager.ObjectID.RECORD_BTN, R.drawable.eepv700_record_1_btn, R.drawable.eepv700_record_2_btn)

        for ((_, value) in viewObjs) {
            try {
                mainLayout.addView(value)
                value.bringToFront()
            } catch (e: Exception) {
                mainLayout.removeView(value)
            }
        }
    }

    // Static state shared with the other screens, which reach the layout, view map, overlays and
    // feedback settings through these members. All of it outlives a single activity instance.
    companion object {
        const val REQUEST_ENABLE_BT = 4
        const val BT_PERMISSION = 5

        const val SETTINGS_ACTIVITY = 1
        const val ABOUT_ACTIVITY = 2

        const val SAVE_DLG_ACTIVITY = 6

        private const val CONNECT_WAIT_TIME: Long = 2500

        /**
         * Holds every screen object by ObjectID. Because it is static, it still holds the previous
         * instance's views after the activity is recreated, which is why onCreate clears the blur
         * entries first.
         */
        val viewObjs = HashMap<LayoutManager.ObjectID, View>()
        var bConnectStatus = false

        lateinit var layout: LayoutManager
        var compressionNCyln: Int = 1 // selected number of compression cylinder
        /**
         * PressureDlg sets this from the saved option and again on each option tap.
         */
        lateinit var pressureType: SettingsView.RecordOption

        lateinit var mainActivity: MainActivity

        //-- Button effect --
        var bButtonSound: Boolean = true
        var bButtonVibration: Boolean = false
        lateinit var vibrator: Vibrator
        var bContinuousRecording: Boolean = true

        /**
         * Plays the click sound and a 50 ms vibration when each is enabled; on Android O and later
         * the vibration uses amplitude 10 on the 1 to 255 scale.
         */
        fun buttonEffectPlay() {
            if(bButtonSound) {
                mainActivity.buttonSound.start()
            }
            if(bButtonVibration) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(50, 10))
                } else {
                    vibrator.vibrate(50)
                }
            }
        }

        /**
         * Static so that MenuView and PressureDlg can pass them to fadeIn and fadeOut.
         */
        lateinit var blurBlockView: ImageView
        lateinit var transBlockView: ImageView
        lateinit var menuBlockView: ImageView

    }

    private lateinit var mainLayout: FrameLayout

    private lateinit var plot: GraphView
    private lateinit var menuDlg: MenuView
    private lateinit var compressionDlg: CompressionDlg
    private lateinit var pressureDlg: PressureDlg

    // Replaced by setRecordData when an earlier record is loaded; setConnectedStatus resets it and
    // hands it to the plot.
    lateinit var sampleData: Samples
    private var maxSamples: Int = SettingsView.DEFAULT_MAX_SAMPLES

}

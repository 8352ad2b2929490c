/*
 * Keeps the app's recording and display settings in shared preferences and shows a screen for
 * editing them: pressure units, the click sound and vibration switches, the recording length
 * limit, and the shop and technician names. The companion object reads and writes the preference
 * keys, and other code can call it without this activity being open. The unit getters choose which
 * stored key counts based on DataProtocol.inDeviceVersions, then turn the unit into a device
 * keycode or a unit string. The activity restores each widget from the preferences in onCreate,
 * and then its listeners write every change back. Changes to the length limit or to continuous
 * recording replace MainActivity.mainActivity.sampleData with a new Samples built from
 * MAX_SAMPLES. Choosing a unit saves it, updates which buttons look selected, and can send the
 * unit to the connected device through DataProvider.
 */
package com.rentevex.eepv700

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.rentevex.eepv700.MainActivity.Companion.bButtonSound
import com.rentevex.eepv700.MainActivity.Companion.bButtonVibration
import com.rentevex.eepv700.MainActivity.Companion.bContinuousRecording
import com.rentevex.eepv700.Settings.pref
import org.jetbrains.anko.dip

class SettingsView : Activity() {
    
    companion object {
        /**
         * Each key names one entry in the shared preferences file. Renaming a key orphans whatever
         * value users already saved under the old key.
         */
        val SETTING_FILE_NAME = "EEPV700_Setting"
        val COMPRESSION_UNIT = "EEPV700_CompressionUnit"
        val VACUUM_UNIT = "EEPV700_VacuumUnit"
        val RECENT_UNIT = "EEPV700_RecentUnit"
        val BUTTON_CLICK_SOUND = "EEPV700_buttonClickSound"
        val BUTTON_CLICK_VIBRATION = "EEPV700_buttonClickVibration"
        val CONTINUOUS_RECORDING = "EEPV700_ContinuousRecording"
        val SWITCH_MAX_SECONDS = "EEPV700_Max Seconds Switch"
        val SLIDER_MAX_SECONDS = "EEPV700_Max Seconds Slider"
        val SWITCH_MAX_SAMPLES = "EEPV700_MAX Samples Switch"
        val SLIDER_MAX_SAMPLES = "EEPV700_MAX Samples Slider"
        val MAX_SAMPLES = "EEPV700_MAX Samples"
        val REOCRD_MODE = "EEPV700_RECORD_MODE"
        val PRESSURE_MODE_COMPRESSION = "EEPV700_PRESSURE_MODE_COMPRESSION"
        val PRESSURE_OPTION = "EEPV700_PRESSURE_OPTION"
        val COMPRESSION_OPTION = "EEPV700_COMPRESSION_OPTION"
        val SHOP_NAME = "EEPV700_SHOP_NAME"
        val TECHNICIAN = "EEPV700_TECHNICIAN"
        val DEVICE_START_BYTE = "EEPV700_DEVICE_START_BYTE"
        val BLE_CONNECTION_TYPE = "EEPV700_BLE_CONNECTION_TYPE"
        val DEFAULT_SAMPLING_INTERVAL = 100L
        val CHECK_CONNETCTION_INTERVAL = 2000L
        val DEFAULT_REFRESH_RATE = 100L
        /**
         * Used as the fallback for MAX_SAMPLES and for the samples slider. Divided by 10 it gives
         * the seconds slider default: 1200 / 10 = 120, and 120 × 10 gives back 1200.
         */
        val DEFAULT_MAX_SAMPLES = 1200

        /**
         * A null or empty name removes the key rather than storing "", so getShopName then returns
         * null and displayShopName treats the field as blank.
         */
        fun saveShopName(value: String?) {
            if (value.isNullOrEmpty()) {
                pref.edit().remove(SHOP_NAME).apply()
                return
            }
            pref.edit().putString(SHOP_NAME, value).apply()
        }

        fun getShopName(): String? {
            return pref.getString(SHOP_NAME, null)
        }

        /**
         * Works like saveShopName: an empty or null value removes the key, so getTechnician
         * returns null.
         */
        fun saveTechnician(value: String?) {
            if (value.isNullOrEmpty()) {
                pref.edit().remove(TECHNICIAN).apply()
                return
            }
            pref.edit().putString(TECHNICIAN, value).apply()
        }

        fun getTechnician(): String? {
            return pref.getString(TECHNICIAN, null)
        }

        /**
         * The mode is stored as its ordinal, so reordering RecordMode would change the meaning of
         * values already saved.
         */
        fun saveRecordMode(value: RecordMode) {
            pref.edit().putInt(REOCRD_MODE, value.ordinal).apply()
        }

        fun getRecordMode(): RecordMode {
            // With no stored value this falls back to pressure. The stored int is used directly as
            // an index into values().
            return RecordMode.values()[pref.getInt(REOCRD_MODE, RecordMode.pressure.ordinal)]
        }

        /**
         * mode is an ordinal, not a string resource. Passing null reads the saved mode instead.
         */
        fun getRecordModeString(mode: Int? = null): String {
            val recordMode = if (mode != null) RecordMode.values()[mode]
            else getRecordMode()

            return when (recordMode) {
                RecordMode.pressure -> Settings.getString(R.string.Pressure)
                RecordMode.compression -> Settings.getString(R.string.Compression)
                RecordMode.vacuum -> Settings.getString(R.string.Vacuum)
            }
        }

        fun savePressureMode(value: RecordMode) {
            // Only a boolean is stored. On device versions 1 and 2 the mode is forced to pressure,
            // so the flag is always written as false there. A vacuum value is also stored as
            // false.
            val savePressureMode = if (DataProtocol.inDeviceVersions(arrayOf(1, 2))) {
                RecordMode.pressure    // 不能紀錄 compression
            } else {
                value
            }
            pref.edit().putBoolean(PRESSURE_MODE_COMPRESSION,
                (savePressureMode == RecordMode.compression)).apply()
        }

        fun getPressureMode(): RecordMode {
            // Only compression or pressure can come back from this. A missing key reads as false,
            // which gives pressure.
            val b = pref.getBoolean(PRESSURE_MODE_COMPRESSION, false)
            return if (b) RecordMode.compression else RecordMode.pressure
        }

        fun saveCompressionOption(value: RecordOption) {
            pref.edit().putInt(COMPRESSION_OPTION, value.ordinal).apply()
        }

        fun getCompressionOption(): RecordOption {
            // With no stored value the compression option defaults to v1, while the pressure
            // option defaults to fuel.
            return RecordOption.values()[pref.getInt(COMPRESSION_OPTION, RecordOption.v1.ordinal)]
        }

        fun savePressureOption(value: RecordOption) {
            pref.edit().putInt(PRESSURE_OPTION, value.ordinal).apply()
        }

        fun getPressureOption(): RecordOption {
            return RecordOption.values()[pref.getInt(PRESSURE_OPTION, RecordOption.fuel.ordinal)]
        }

        /**
         * Takes an ordinal, not RecordOption.value. The three named options map to fixed strings,
         * and each other option is shown as the cylinder string plus "-" and its value. For
         * example, ordinal 6 is v8, which produces the cylinder string followed by "-8".
         */
        fun getRecordOptionString(optionOrdinal: Int): String {
            return when (val o = RecordOption.values()[optionOrdinal]) {
                RecordOption.fuel -> Settings.getString(R.string.Fuel)
                RecordOption.transmission -> Settings.getString(R.string.Transmission)
                RecordOption.oil -> Settings.getString(R.string.Oil)
                else -> Settings.getString(R.string.Cylinder) + String.format("-%d", o.value)
            }
        }

        /**
         * psi, kPa and Bar are filed under COMPRESSION_UNIT, and every other unit goes under
         * VACUUM_UNIT. For example, value 7 (vBar) is written to VACUUM_UNIT. Every call also
         * overwrites RECENT_UNIT, so the last unit saved always wins there.
         */
        fun saveUnitCode(value: Int) {
            if (arrayOf(UnitBtn.psi,
                    UnitBtn.kPa, UnitBtn.Bar).contains(UnitBtn.values()[value])) {
                pref.edit().putInt(COMPRESSION_UNIT, value).apply()
            }
            else {
                pref.edit().putInt(VACUUM_UNIT, value).apply()
            }
            pref.edit().putInt(RECENT_UNIT, value).apply()
        }

        /**
         * The bar string is shared by two buttons, so the vacuum flag picks between them: true
         * gives vBar (7) and false gives Bar (2). Any string not listed falls back to psi.
         */
        fun unitString2Code(codeString: String, vacuum: Boolean): Int {
            return when (codeString) {
                DataProtocol.S_UNIT_PSI -> UnitBtn.psi.ordinal
                DataProtocol.S_UNIT_CMH2O -> UnitBtn.cmH2O.ordinal
                DataProtocol.S_UNIT_MMHG -> UnitBtn.mmHg.ordinal
                DataProtocol.S_UNIT_INH2O -> UnitBtn.inH2O.ordinal
                DataProtocol.S_UNIT_INHG -> UnitBtn.inHg.ordinal
                DataProtocol.S_UNIT_BAR -> if (vacuum) UnitBtn.vBar.ordinal else UnitBtn.Bar.ordinal
                DataProtocol.S_UNIT_MBAR -> UnitBtn.mBar.ordinal
                DataProtocol.S_UNIT_KPA -> UnitBtn.kPa.ordinal
                else -> UnitBtn.psi.ordinal
            }
        }

        fun getUnitCodeFromSetting(recordMode: RecordMode): ByteArray {
            // Version 3 keeps a single unit for every mode, taken from RECENT_UNIT. Versions 1 and
            // 2 keep separate vacuum and compression units and pick between them by recordMode,
            // and version 1 shows a saved vBar as inHg. Any other version gets psi.
            val unit = when {
                DataProtocol.inDeviceVersions(arrayOf(3)) -> {
                    UnitBtn.values()[pref.getInt(RECENT_UNIT, UnitBtn.inHg.ordinal)]
                }
                DataProtocol.inDeviceVersions(arrayOf(1, 2)) -> {
                    if (recordMode == RecordMode.vacuum) {
                        val vUnit = UnitBtn.values()[pref.getInt(VACUUM_UNIT, UnitBtn.inHg.ordinal)]
                        if (vUnit == UnitBtn.vBar && DataProtocol.inDeviceVersions(arrayOf(1)))
                            UnitBtn.inHg
                        else vUnit
                    }
                    else UnitBtn.values()[pref.getInt(COMPRESSION_UNIT, UnitBtn.psi.ordinal)]
                }
                else -> UnitBtn.psi
            }
            // Bar and vBar send the same keycode. They differ only in which preference group they
            // were saved under.
            return when (unit) {
                UnitBtn.psi -> KEYCODE_UNIT_PSI
                UnitBtn.kPa -> KEYCODE_UNIT_KPA
                UnitBtn.Bar -> KEYCODE_UNIT_BAR
                UnitBtn.inHg -> KEYCODE_UNIT_INHG
                UnitBtn.mmHg -> KEYCODE_UNIT_MMHG
                UnitBtn.inH2O -> KEYCODE_UNIT_INH2O
                UnitBtn.cmH2O -> KEYCODE_UNIT_CMH2O
                UnitBtn.vBar -> KEYCODE_UNIT_BAR
                UnitBtn.mBar -> KEYCODE_UNIT_MBAR
            }
        }

        fun getUnitStringFromSetting(recordMode: RecordMode): String {
            // Uses the same unit selection as getUnitCodeFromSetting. Keep the two in step, or the
            // unit text shown will disagree with the keycode sent to the device.
            val unit = when {
                DataProtocol.inDeviceVersions(arrayOf(3)) -> {
                    UnitBtn.values()[pref.getInt(RECENT_UNIT, UnitBtn.inHg.ordinal)]
                }
                DataProtocol.inDeviceVersions(arrayOf(1, 2)) -> {
                    if (recordMode == RecordMode.vacuum) {
                        val vUnit = UnitBtn.values()[pref.getInt(VACUUM_UNIT, UnitBtn.inHg.ordinal)]
                        if (vUnit == UnitBtn.vBar && DataProtocol.inDeviceVersions(arrayOf(1)))
                            UnitBtn.inHg
                        else vUnit
                    }
                    else UnitBtn.values()[pref.getInt(COMPRESSION_UNIT, UnitBtn.psi.ordinal)]
                }
                else -> UnitBtn.psi
            }
            return when (unit) {
                UnitBtn.psi -> DataProtocol.S_UNIT_PSI
                UnitBtn.kPa -> DataProtocol.S_UNIT_KPA
                UnitBtn.Bar -> DataProtocol.S_UNIT_BAR
                UnitBtn.inHg -> DataProtocol.S_UNIT_INHG
                UnitBtn.mmHg -> DataProtocol.S_UNIT_MMHG
                UnitBtn.inH2O -> DataProtocol.S_UNIT_INH2O
                UnitBtn.cmH2O -> DataProtocol.S_UNIT_CMH2O
                UnitBtn.vBar -> DataProtocol.S_UNIT_BAR
                UnitBtn.mBar -> DataProtocol.S_UNIT_MBAR
            }
        }
    }

    /**
     * The ordinals are what the preferences store and what the unit buttons carry as tags, so the
     * order of these entries must not change. Bar belongs to the compression group and vBar to the
     * vacuum group in saveUnitCode.
     */
    enum class UnitBtn {
        psi,    // 0
        kPa,    // 1
        Bar,    // 2
        inHg,   // 3
        mmHg,   // 4
        inH2O,  // 5
        cmH2O,  // 6
        vBar,   // 7
        mBar   // 8
    }

    enum class RecordMode {
        compression,
        pressure,
        vacuum
    }

    /**
     * value is the number shown after the cylinder label. The ordinal, not value, is what gets
     * persisted and passed to getRecordOptionString.
     */
    enum class RecordOption(val value: Int) {
        v1(1),
        v2(2),
        v3(3),
        v4(4),
        v5(5),
        v6(6),
        v8(8),
        v10(10),
        v12(12),
        fuel(13),
        transmission(14),
        oil(15)
    }

    /**
     * Every switch shares this handler, which branches on the switch's tag. That tag must be one
     * of the String keys set in onCreate, because the last step casts it to String and persists
     * the checked state under it.
     */
    private fun onSwitchChanged(switch: CompoundButton, ischecked: Boolean) {
        MainActivity.buttonEffectPlay()
        val tag = switch.tag
        if (tag == BUTTON_CLICK_SOUND) {
            switch.isChecked = ischecked
            bButtonSound = ischecked
            // Tells the device to turn its own button sound on or off to match the switch.
            DataProvider.send(if (ischecked)
                KEYCODE_BUTTON_ON else KEYCODE_BUTTON_OFF)
        }
        else if (tag == BUTTON_CLICK_VIBRATION) {
            switch.isChecked = ischecked
            bButtonVibration = ischecked
        }
        else if (tag == CONTINUOUS_RECORDING) {
            switch.isChecked = ischecked
            bContinuousRecording = ischecked
            // The sample buffer is rebuilt with the stored limit and the new continuous flag, so
            // the change takes effect at once.
            MainActivity.mainActivity.sampleData =
                Samples(MainActivity.mainActivity,
                pref.getInt(MAX_SAMPLES, DEFAULT_MAX_SAMPLES), bContinuousRecording)
            // While continuous recording is on, both limit switches and both sliders are locked.
            // Turning it off re-enables each slider only if its own switch is saved as on.
            findViewById<SeekBar>(R.id.maxSecondSeekBar).isEnabled =
                !ischecked && pref.getBoolean(SWITCH_MAX_SECONDS, true)
            findViewById<Switch>(R.id.switchMaxSecond).isEnabled = !ischecked
            findViewById<SeekBar>(R.id.maxSampleSeekBar).isEnabled =
                !ischecked && pref.getBoolean(SWITCH_MAX_SAMPLES, false)
            findViewById<Switch>(R.id.switchMaxSample).isEnabled = !ischecked
        }
        else if (tag == SWITCH_MAX_SAMPLES) {
            // The two limit switches exclude each other. Changing the other switch here calls this
            // handler again for that switch, which rewrites MAX_SAMPLES and the sample buffer
            // before this branch continues.
            findViewById<Switch>(R.id.switchMaxSecond).isChecked = !ischecked
            findViewById<SeekBar>(R.id.maxSampleSeekBar).isEnabled =
                ischecked
            findViewById<SeekBar>(R.id.maxSecondSeekBar).isEnabled =
                !ischecked
            if (ischecked)
                // The samples slider is stored as is. The seconds slider is multiplied by 10, so
                // 30 seconds becomes 300 samples.
                pref.edit().putInt(MAX_SAMPLES, findViewById<SeekBar>(R.id.maxSampleSeekBar).progress).apply()
            else
                pref.edit().putInt(MAX_SAMPLES, findViewById<SeekBar>(R.id.maxSecondSeekBar).progress * 10).apply()
            MainActivity.mainActivity.sampleData =
                Samples(MainActivity.mainActivity,
                pref.getInt(MAX_SAMPLES, DEFAULT_MAX_SAMPLES), bContinuousRecording)
        }
        else if (tag == SWITCH_MAX_SECONDS) {
            // This branch mirrors the SWITCH_MAX_SAMPLES branch with the roles swapped. Unchecking
            // the samples switch re-enters this handler for it.
            findViewById<Switch>(R.id.switchMaxSample).isChecked = !ischecked
            findViewById<SeekBar>(R.id.maxSampleSeekBar).isEnabled =
                !ischecked
            findViewById<SeekBar>(R.id.maxSecondSeekBar).isEnabled =
                ischecked
            if (ischecked)
                pref.edit().putInt(MAX_SAMPLES, findViewById<SeekBar>(R.id.maxSecondSeekBar).progress * 10).apply()
            else
                pref.edit().putInt(MAX_SAMPLES, findViewById<SeekBar>(R.id.maxSampleSeekBar).progress).apply()
            MainActivity.mainActivity.sampleData = Samples(
                MainActivity.mainActivity,
                pref.getInt(MAX_SAMPLES, DEFAULT_MAX_SAMPLES),
                bContinuousRecording)
        }
        pref.edit().putBoolean(switch.tag as String, ischecked).apply()
    }

    /**
     * A single listener instance is attached to all five switches, and onSwitchChanged tells them
     * apart by tag.
     */
    private val switchChangeListener =
        CompoundButton.OnCheckedChangeListener { tmpSwitch, ischecked ->
            onSwitchChanged(tmpSwitch, ischecked)
    }

    private val seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(tmpSeekBar: SeekBar, progres: Int, formUser: Boolean) {
            // Changing progress from code fires this callback again with formUser false. This
            // return stops that snap from recursing.
            if (!formUser) return
            when (tmpSeekBar.id) {
                R.id.maxSampleSeekBar -> {
                    // Snaps the slider to a multiple of 50, never below 50. For example, 137
                    // becomes 100 and 20 becomes 50.
                    val maxSamples = (maxOf(progres, 50) / 50) * 50
                    findViewById<SeekBar>(R.id.maxSampleSeekBar).progress = maxSamples
                    findViewById<Switch>(R.id.switchMaxSample).text = String.format(
                        getString(R.string.Max_samples) + ": (%d)",
                        findViewById<SeekBar>(R.id.maxSampleSeekBar).progress)
                }
                R.id.maxSecondSeekBar -> {
                    // Snaps the slider to a multiple of 10, never below 10. For example, 37
                    // becomes 30 and 4 becomes 10.
                    val maxSecond = (maxOf(progres, 10) / 10) * 10
                    findViewById<SeekBar>(R.id.maxSecondSeekBar).progress = maxSecond
                    findViewById<Switch>(R.id.switchMaxSecond).text = String.format(
                        getString(R.string.Max_seconds) + ": (%d)",
                        findViewById<SeekBar>(R.id.maxSecondSeekBar).progress)
                }
            }
        }

        override fun onStartTrackingTouch(tmpSeekBar: SeekBar?) {
        }

        // Values are saved only when the drag ends, not on each progress step. Each slider writes
        // both its own position and the MAX_SAMPLES derived from it, the seconds one multiplied by
        // 10.
        override fun onStopTrackingTouch(tmpSeekBar: SeekBar?) {
            when (tmpSeekBar?.id) {
                R.id.maxSampleSeekBar -> {
                    pref.edit().putInt(SLIDER_MAX_SAMPLES, tmpSeekBar.progress).apply()
                    pref.edit().putInt(MAX_SAMPLES, tmpSeekBar.progress).apply()
                }
                R.id.maxSecondSeekBar -> {
                    pref.edit().putInt(SLIDER_MAX_SECONDS, tmpSeekBar.progress).apply()
                    pref.edit().putInt(MAX_SAMPLES, tmpSeekBar.progress * 10).apply()
                }
            }
            // This runs even when the id matches neither slider, which just rebuilds the buffer
            // from the stored MAX_SAMPLES.
            MainActivity.mainActivity.sampleData = Samples(MainActivity.mainActivity,
                pref.getInt(MAX_SAMPLES, DEFAULT_MAX_SAMPLES), bContinuousRecording)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_view_layout)
        // Registers this instance on MainActivity so that code outside this activity can reach the
        // open settings screen.
        MainActivity.mainActivity.settingView = this
        // Title Bar
        findViewById<ImageView>(R.id.titleBar).layoutParams =
            MainActivity.layout.getSize(LayoutManager.ObjectID.TITLE_BAR)
        MainActivity.layout.setViewPos(
            findViewById<ImageButton>(R.id.backBtn), LayoutManager.ObjectID.TITLE_BAR_BACK)
        MainActivity.layout.setViewPos(
            findViewById<TextView>(R.id.titleLabel), LayoutManager.ObjectID.TITLE_BAR_TITLE)
        findViewById<TextView>(R.id.titleLabel).text = getString(R.string.Settings)
        findViewById<TextView>(R.id.titleLabel).setTextSize(
            TypedValue.COMPLEX_UNIT_PX, MainActivity.layout.getTextSize(
                LayoutManager.ObjectID.TITLE_BAR_TITLE))
        findViewById<TextView>(R.id.titleLabel).typeface = Typeface.createFromAsset(
            assets, "Roboto-Regular.ttf")

        // ScroView
        findViewById<ScrollView>(R.id.scrollView).y =
            MainActivity.layout.getHeight(LayoutManager.ObjectID.TITLE_BAR).toFloat()
        // The scroll view starts at the title bar's height, is pulled up by 10 dp on phones or 20
        // dp otherwise, and its height is set to fill the rest of the screen.
        findViewById<ScrollView>(R.id.scrollView).y -= dip(
            if (LayoutManager.mobileType == LayoutManager.MobileType.PHONE) 10 else 20)
        findViewById<ScrollView>(R.id.scrollView).layoutParams.height =
            LayoutManager.screenHeight - findViewById<ScrollView>(R.id.scrollView).y.toInt()

        // vBar is visible only on version 2 and is GONE otherwise. mBar is visible only on version
        // 3 and is INVISIBLE otherwise, so it keeps its space in the layout.
        findViewById<Button>(R.id.vBar).visibility =
            if (DataProtocol.inDeviceVersions(arrayOf(2)))
            View.VISIBLE else View.GONE
        findViewById<Button>(R.id.mBar).visibility =
            if (DataProtocol.inDeviceVersions(arrayOf(3)))
            View.VISIBLE else View.INVISIBLE
        // On version 3 the pressure and vacuum unit labels are hidden and shrunk from 40 dp to 20
        // dp, since that version uses one unit list.
        findViewById<TextView>(R.id.pressureUnitLabel).visibility =
            if (DataProtocol.inDeviceVersions(arrayOf(3)))
                View.INVISIBLE else View.VISIBLE
        findViewById<TextView>(R.id.pressureUnitLabel).layoutParams.height =
            dip(if (DataProtocol.inDeviceVersions(arrayOf(3)))
                20 else 40)
        findViewById<TextView>(R.id.vacuumUnitLabel).visibility =
            if (DataProtocol.inDeviceVersions(arrayOf(3)))
            View.INVISIBLE else View.VISIBLE
        findViewById<TextView>(R.id.vacuumUnitLabel).layoutParams.height =
            dip(if (DataProtocol.inDeviceVersions(arrayOf(3))) 20 else 40)

        // Btn
        initUnitButton()

        displayShopName()
        displayTechnician()

        // Switch
        findViewById<Switch>(R.id.switchSound).isChecked = pref.getBoolean(BUTTON_CLICK_SOUND, true)
        // Each switch gets its checked state before its listener is attached. Restoring saved
        // state therefore does not fire onSwitchChanged, which would otherwise send keycodes or
        // rebuild samples.
        findViewById<Switch>(R.id.switchSound).tag = BUTTON_CLICK_SOUND
        findViewById<Switch>(R.id.switchSound).setOnCheckedChangeListener(switchChangeListener)
        findViewById<Switch>(R.id.switchVibration).isChecked =
            pref.getBoolean(BUTTON_CLICK_VIBRATION, false)
        findViewById<Switch>(R.id.switchVibration).tag = BUTTON_CLICK_VIBRATION
        findViewById<Switch>(R.id.switchVibration).setOnCheckedChangeListener(switchChangeListener)

        findViewById<Switch>(R.id.switchContinuous).isChecked = pref.getBoolean(CONTINUOUS_RECORDING, true)
        findViewById<Switch>(R.id.switchContinuous).tag = CONTINUOUS_RECORDING
        findViewById<Switch>(R.id.switchContinuous).setOnCheckedChangeListener(switchChangeListener)
        // 加入 滑桿
        findViewById<SeekBar>(R.id.maxSecondSeekBar).isEnabled = pref.getBoolean(SWITCH_MAX_SECONDS, true)
            && !findViewById<Switch>(R.id.switchContinuous).isChecked
        findViewById<SeekBar>(R.id.maxSecondSeekBar).progress = pref.getInt(SLIDER_MAX_SECONDS,
            DEFAULT_MAX_SAMPLES/10)
        findViewById<SeekBar>(R.id.maxSecondSeekBar).setOnSeekBarChangeListener(seekBarChangeListener)
        findViewById<Switch>(R.id.switchMaxSecond).isEnabled =
            !findViewById<Switch>(R.id.switchContinuous).isChecked
        // The switch caption shows the slider's current value, which is refreshed as the slider
        // moves.
        findViewById<Switch>(R.id.switchMaxSecond).isChecked = pref.getBoolean(SWITCH_MAX_SECONDS, true)
        findViewById<Switch>(R.id.switchMaxSecond).text = String.format(
            getString(R.string.Max_seconds) + ": (%d)",
            findViewById<SeekBar>(R.id.maxSecondSeekBar).progress)
        findViewById<Switch>(R.id.switchMaxSecond).tag = SWITCH_MAX_SECONDS
        findViewById<Switch>(R.id.switchMaxSecond).setOnCheckedChangeListener(switchChangeListener)

        findViewById<SeekBar>(R.id.maxSampleSeekBar).isEnabled = pref.getBoolean(SWITCH_MAX_SAMPLES, false)
            && !findViewById<Switch>(R.id.switchContinuous).isChecked
        findViewById<SeekBar>(R.id.maxSampleSeekBar).progress = pref.getInt(SLIDER_MAX_SAMPLES,
            DEFAULT_MAX_SAMPLES)
        findViewById<SeekBar>(R.id.maxSampleSeekBar).setOnSeekBarChangeListener(seekBarChangeListener)
        findViewById<Switch>(R.id.switchMaxSample).isEnabled =
            !findViewById<Switch>(R.id.switchContinuous).isChecked
        findViewById<Switch>(R.id.switchMaxSample).isChecked = pref.getBoolean(SWITCH_MAX_SAMPLES, false)
        findViewById<Switch>(R.id.switchMaxSample).text = String.format(
            getString(R.string.Max_samples) + ": (%d)",
            findViewById<SeekBar>(R.id.maxSampleSeekBar).progress)
        findViewById<Switch>(R.id.switchMaxSample).tag = SWITCH_MAX_SAMPLES
        findViewById<Switch>(R.id.switchMaxSample).setOnCheckedChangeListener(switchChangeListener)
        // Each edit is saved as the user types. When editing finishes, displayShopName reloads the
        // stored value, which re-lays out the floating label.
        findViewById<TextInput>(R.id.shopName)
            .afterTextChanged { saveShopName(it) }
            .doneTextChanged { displayShopName() }
        findViewById<TextInput>(R.id.technician)
            .afterTextChanged { saveTechnician(it) }
            .doneTextChanged { displayTechnician() }

        // Moves the initial focus to a plain label so that neither text field starts focused.
        findViewById<TextView>(R.id.userLabel).isFocusableInTouchMode = true
        findViewById<TextView>(R.id.userLabel).requestFocus()
    }

    /**
     * The floating label appears only when a name is stored, and the input is moved from 10 dp
     * down to 19 dp to make room for it.
     */
    private fun displayShopName() {
        val shopName = getShopName()
        findViewById<TextInput>(R.id.shopName).setText(if (shopName.isNullOrEmpty()) null else shopName)
        findViewById<TextView>(R.id.shopNameLabel).visibility =
            if (shopName.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE

        findViewById<TextInput>(R.id.shopName).y =
            if (shopName.isNullOrEmpty()) dip(10).toFloat() else dip(19).toFloat()
    }

    /**
     * Uses the same label and offset rules as displayShopName.
     */
    private fun displayTechnician() {
        val technician = getTechnician()
        findViewById<TextInput>(R.id.technician).setText(if (technician.isNullOrEmpty()) null else technician)
        findViewById<TextView>(R.id.technicianLabel).visibility =
            if (technician.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE

        findViewById<TextInput>(R.id.technician).y =
            if (technician.isNullOrEmpty()) dip(10).toFloat() else dip(19).toFloat()
    }

    /**
     * The back button closes the screen. Any other view is treated as a unit button, must carry a
     * UnitBtn tag, and is saved and sent to the device.
     */
    fun buttonClicked(button: View) {
        MainActivity.buttonEffectPlay()
        if (button.id == R.id.backBtn)
            super.onBackPressed()
        else {
            selectedUnitBtn(button, true)
        }
    }

    /**
     * Tags each unit button with its UnitBtn value, then re-selects the saved units without
     * sending them to the device.
     */
    private fun initUnitButton() {
        mapOf(
            findViewById<Button>(R.id.psi) to UnitBtn.psi,
            findViewById<Button>(R.id.kPa) to UnitBtn.kPa,
            findViewById<Button>(R.id.Bar) to UnitBtn.Bar,
            findViewById<Button>(R.id.inHg) to UnitBtn.inHg,
            findViewById<Button>(R.id.mmHg) to UnitBtn.mmHg,
            findViewById<Button>(R.id.inH2O) to UnitBtn.inH2O,
            findViewById<Button>(R.id.cmH2O) to UnitBtn.cmH2O,
            findViewById<Button>(R.id.vBar) to UnitBtn.vBar,
            findViewById<Button>(R.id.mBar) to UnitBtn.mBar
        ).apply {
            forEach { (btn, unitBtn) -> btn.tag = unitBtn }
        }

        // Version 3 restores one unit. Versions 1 and 2 restore two, the vacuum unit and then the
        // compression unit. Every other version restores none.
        val recentlyUnit = mutableListOf<UnitBtn>()
        when {
            DataProtocol.inDeviceVersions(arrayOf(3)) -> {
                recentlyUnit.add(
                    UnitBtn.values()[pref.getInt(RECENT_UNIT, UnitBtn.inHg.ordinal)])
            }
            DataProtocol.inDeviceVersions(arrayOf(1, 2)) -> {
                // In this branch vBar is changed to inHg only on version 1, and mBar is changed to
                // inHg on both versions.
                var _vacuum = UnitBtn.values()[pref.getInt(VACUUM_UNIT, UnitBtn.inHg.ordinal)]  // 真空
                if (_vacuum == UnitBtn.vBar && DataProtocol.inDeviceVersions(arrayOf(1, 3)))
                    _vacuum = UnitBtn.inHg
                recentlyUnit.add(
                    if (_vacuum == UnitBtn.mBar && DataProtocol.inDeviceVersions(arrayOf(1, 2)))
                        UnitBtn.inHg
                    else _vacuum
                )
                // The compression unit is added last. Because selectedUnitBtn saves each unit,
                // RECENT_UNIT ends up holding the compression unit after this runs.
                recentlyUnit.add(
                    UnitBtn.values()[pref.getInt(COMPRESSION_UNIT, UnitBtn.psi.ordinal)])  // 壓縮
            }
        }

        recentlyUnit.forEach { unit ->
            run {
                val btn = when (unit) {
                    UnitBtn.psi -> findViewById<Button>(R.id.psi)
                    UnitBtn.kPa -> findViewById<Button>(R.id.kPa)
                    UnitBtn.Bar -> findViewById<Button>(R.id.Bar)
                    UnitBtn.mBar -> findViewById<Button>(R.id.mBar)
                    UnitBtn.inHg -> findViewById<Button>(R.id.inHg)
                    UnitBtn.mmHg -> findViewById<Button>(R.id.mmHg)
                    UnitBtn.inH2O -> findViewById<Button>(R.id.inH2O)
                    UnitBtn.cmH2O -> findViewById<Button>(R.id.cmH2O)
                    UnitBtn.vBar -> findViewById<Button>(R.id.vBar)
                }
                // Selecting also calls saveUnitCode, so any vBar or mBar replaced above is written
                // back as inHg.
                selectedUnitBtn(btn!!)
            }
        }
    }

    /**
     * The unit is saved before anything is sent, so getUnitCodeFromSetting reads the new choice.
     * sendDevice defaults to false, so restores and device-driven updates change only the
     * preferences and the UI.
     */
    private fun selectedUnitBtn(btn: View, sendDevice: Boolean = false) {
        var btnVal = btn
        btnVal.isSelected = true
        saveUnitCode((btn.tag as UnitBtn).ordinal)
        val recordMode = getRecordMode()
        val bVacuum = recordMode == RecordMode.vacuum
        val releaseBtns: Array<Button>
        // On versions 1 and 2 there are two independent groups, compression (psi, kPa, Bar) and
        // vacuum (inHg, mmHg, inH2O, cmH2O, vBar). Each choice deselects only the rest of its own
        // group, so one unit in each group stays selected.
        if (DataProtocol.inDeviceVersions(arrayOf(1, 2))) {
            when (btn.tag as UnitBtn) {
                UnitBtn.psi -> {
                    releaseBtns = arrayOf(findViewById(R.id.kPa), findViewById(R.id.Bar))
                    // A compression unit sends its keycode only outside vacuum mode. In vacuum
                    // mode it sends KEYCODE_VACUUM_ON instead.
                    if (bVacuum == false && sendDevice && DataProvider.bConnected)
                        DataProvider.send(getUnitCodeFromSetting(recordMode))
                    if (bVacuum && sendDevice && DataProvider.bConnected)
                        DataProvider.send(KEYCODE_VACUUM_ON)
                }
                UnitBtn.kPa -> {
                    releaseBtns = arrayOf(findViewById(R.id.psi), findViewById(R.id.Bar))
                    if (bVacuum == false && sendDevice && DataProvider.bConnected)
                        DataProvider.send(getUnitCodeFromSetting(recordMode))
                    if (bVacuum && sendDevice && DataProvider.bConnected)
                        DataProvider.send(KEYCODE_VACUUM_ON)
                }
                UnitBtn.Bar -> {
                    releaseBtns = arrayOf(findViewById(R.id.psi), findViewById(R.id.kPa))
                    if (bVacuum == false && sendDevice && DataProvider.bConnected)
                        DataProvider.send(getUnitCodeFromSetting(recordMode))
                    if (bVacuum && sendDevice && DataProvider.bConnected)
                        DataProvider.send(KEYCODE_VACUUM_ON)
                }
                UnitBtn.mBar -> {
                    // mBar deselects the compression buttons.
                    releaseBtns = arrayOf(findViewById(R.id.psi),
                        findViewById(R.id.kPa), findViewById(R.id.Bar))
                    if (bVacuum == false && sendDevice && DataProvider.bConnected)
                        DataProvider.send(getUnitCodeFromSetting(recordMode))
                    if (bVacuum && sendDevice && DataProvider.bConnected)
                        DataProvider.send(KEYCODE_VACUUM_ON)
                }
                UnitBtn.inHg -> {
                    releaseBtns = arrayOf(findViewById(R.id.mmHg), findViewById(R.id.inH2O),
                        findViewById(R.id.cmH2O), findViewById(R.id.vBar))
                    // For the vacuum group the send rule is reversed: the keycode goes out only in
                    // vacuum mode, and otherwise KEYCODE_VACUUM_OFF is sent.
                    if (bVacuum && sendDevice && DataProvider.bConnected)
                        DataProvider.send(getUnitCodeFromSetting(recordMode))
                    if (bVacuum == false && sendDevice && DataProvider.bConnected)
                        DataProvider.send(KEYCODE_VACUUM_OFF)
                }
                UnitBtn.mmHg -> {
                    releaseBtns = arrayOf(findViewById(R.id.inHg), findViewById(R.id.inH2O),
                        findViewById(R.id.cmH2O), findViewById(R.id.vBar))
                    if (bVacuum && sendDevice && DataProvider.bConnected)
                        DataProvider.send(getUnitCodeFromSetting(recordMode))
                    if (bVacuum == false && sendDevice && DataProvider.bConnected)
                        DataProvider.send(KEYCODE_VACUUM_OFF)
                }
                UnitBtn.inH2O -> {
                    releaseBtns = arrayOf(findViewById(R.id.inHg), findViewById(R.id.mmHg),
                        findViewById(R.id.cmH2O), findViewById(R.id.vBar))
                    if (bVacuum && sendDevice && DataProvider.bConnected)
                        DataProvider.send(getUnitCodeFromSetting(recordMode))
                    if (bVacuum == false && sendDevice && DataProvider.bConnected)
                        DataProvider.send(KEYCODE_VACUUM_OFF)
                }
                UnitBtn.cmH2O -> {
                    releaseBtns = arrayOf(findViewById(R.id.inHg), findViewById(R.id.mmHg),
                        findViewById(R.id.inH2O), findViewById(R.id.vBar))
                    if (bVacuum && sendDevice && DataProvider.bConnected)
                        DataProvider.send(getUnitCodeFromSetting(recordMode))
                    if (bVacuum == false && sendDevice && DataProvider.bConnected)
                        DataProvider.send(KEYCODE_VACUUM_OFF)
                }
                UnitBtn.vBar -> {
                    releaseBtns = arrayOf(findViewById(R.id.inHg), findViewById(R.id.mmHg),
                        findViewById(R.id.inH2O), findViewById(R.id.cmH2O))
                    if (bVacuum && sendDevice && DataProvider.bConnected)
                        DataProvider.send(getUnitCodeFromSetting(recordMode))
                    if (bVacuum == false && sendDevice && DataProvider.bConnected)
                        DataProvider.send(KEYCODE_VACUUM_OFF)
                }
            }
        }
        else {
            // On other versions a single unit is selected across all nine buttons, and the chosen
            // unit's keycode is sent if requested.
            val allbtns = arrayOf<Button>(findViewById(R.id.psi), findViewById(R.id.kPa), findViewById(R.id.Bar),
                findViewById(R.id.inHg), findViewById(R.id.mmHg), findViewById(R.id.inH2O),
                findViewById(R.id.cmH2O), findViewById(R.id.mBar), findViewById(R.id.vBar))
            // vBar is shown through the Bar button here
            if (btn === findViewById<Button>(R.id.vBar)) {
                // Picking vBar marks the Bar button. vBar itself is then in the release list and
                // ends up deselected, while the saved unit stays vBar.
                btnVal = findViewById(R.id.Bar)
            }
            btnVal.isSelected = true
            val selectedBtns = btnVal
            releaseBtns = allbtns.filter{ it !== selectedBtns}.toTypedArray()
            if (sendDevice && DataProvider.bConnected)
                DataProvider.send(getUnitCodeFromSetting(recordMode))
        }
        // Deselection runs after the selected button was set, so a button never ends in both
        // states.
        releaseBtns.forEach { btn1 -> btn1.isSelected = false }
    }

    /**
     * Reflects a unit string on the buttons without sending anything to the device. An empty
     * string or an unrecognized string changes nothing.
     */
    fun setUnitButton(unitString: String) {
        if (unitString.isEmpty()) return
        if (unitString == DataProtocol.S_UNIT_PSI)
            selectedUnitBtn(findViewById(R.id.psi))
        else if (unitString == DataProtocol.S_UNIT_KPA)
            selectedUnitBtn(findViewById(R.id.kPa))
        else if (unitString == DataProtocol.S_UNIT_BAR) {
            // The bar string is ambiguous, so DataProtocol.bVacuum decides whether it maps to vBar
            // or Bar.
            if (DataProtocol.bVacuum) selectedUnitBtn(findViewById(R.id.vBar))
            else selectedUnitBtn(findViewById(R.id.Bar))
        }
        else if (unitString == DataProtocol.S_UNIT_MBAR)
            selectedUnitBtn(findViewById(R.id.mBar))
        else if (unitString == DataProtocol.S_UNIT_INHG)
            selectedUnitBtn(findViewById(R.id.inHg))
        else if (unitString == DataProtocol.S_UNIT_MMHG)
            selectedUnitBtn(findViewById(R.id.mmHg))
        else if (unitString == DataProtocol.S_UNIT_INH2O)
            selectedUnitBtn(findViewById(R.id.inH2O))
        else if (unitString == DataProtocol.S_UNIT_CMH2O)
            selectedUnitBtn(findViewById(R.id.cmH2O))
    }
}

/*
 * Checks the companion rules in SettingsView that map unit strings and meter versions to unit
 * button codes, saved preferences and key codes. Each test starts from preferences that
 * Settings.init sets up on the Robolectric application. The version test writes
 * DataProtocol.deviceStartByte, which is shared global state, so it puts back START_V1 when it
 * ends.
 */
package com.rentevex.eepv700

import com.rentevex.eepv700.SettingsView.Companion.getUnitCodeFromSetting
import com.rentevex.eepv700.SettingsView.Companion.getUnitStringFromSetting
import com.rentevex.eepv700.SettingsView.Companion.saveUnitCode
import com.rentevex.eepv700.SettingsView.Companion.unitString2Code
import com.rentevex.eepv700.SettingsView.RecordMode
import com.rentevex.eepv700.SettingsView.UnitBtn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** SettingsView's unit rules, which the unit buttons and every key code sent to the meter rest on. */
@RunWith(RobolectricTestRunner::class)
class SettingsUnitRulesTest {
    /**
     * Runs before each test so that Settings.pref is bound to the application of that test. The
     * assertFalse on VACUUM_UNIT relies on the preferences starting empty.
     */
    @Before
    fun prefs() = Settings.init(RuntimeEnvironment.getApplication())

    @Test
    fun unitStringToCode() {
        // Without the vacuum flag the bar string maps to the pressure bar button.
        assertEquals(UnitBtn.Bar.ordinal, unitString2Code(DataProtocol.S_UNIT_BAR, false))
        // With the vacuum flag the same string maps to the vacuum bar button instead.
        assertEquals(UnitBtn.vBar.ordinal, unitString2Code(DataProtocol.S_UNIT_BAR, true))
        assertEquals(UnitBtn.mBar.ordinal, unitString2Code(DataProtocol.S_UNIT_MBAR, true))
        // An unknown unit string falls back to psi, even when the vacuum flag is set.
        assertEquals(UnitBtn.psi.ordinal, unitString2Code("ERR", true))
    }

    @Test
    fun saveUnitCodeFillsThePressureOrTheVacuumSlot() {
        // A pressure code is stored only under COMPRESSION_UNIT. The vacuum key must stay unset,
        // which the next line checks.
        saveUnitCode(UnitBtn.Bar.ordinal)
        assertEquals(UnitBtn.Bar.ordinal, Settings.pref.getInt(SettingsView.COMPRESSION_UNIT, -1))
        assertFalse(Settings.pref.contains(SettingsView.VACUUM_UNIT))
        // A vacuum code fills VACUUM_UNIT and leaves the saved pressure unit as it was.
        // RECENT_UNIT follows whichever code was saved last.
        saveUnitCode(UnitBtn.vBar.ordinal)
        assertEquals(UnitBtn.vBar.ordinal, Settings.pref.getInt(SettingsView.VACUUM_UNIT, -1))
        assertEquals(UnitBtn.Bar.ordinal, Settings.pref.getInt(SettingsView.COMPRESSION_UNIT, -1))
        assertEquals(UnitBtn.vBar.ordinal, Settings.pref.getInt(SettingsView.RECENT_UNIT, -1))
    }

    @Test
    fun unitFromSettingByVersionAndMode() {
        // Gives each of the three keys a different unit (kPa, vBar, mBar). That way every check
        // below shows which key a version reads.
        Settings.pref.edit().putInt(SettingsView.COMPRESSION_UNIT, UnitBtn.kPa.ordinal)
            .putInt(SettingsView.VACUUM_UNIT, UnitBtn.vBar.ordinal)
            .putInt(SettingsView.RECENT_UNIT, UnitBtn.mBar.ordinal).apply()
        // Sets the meter version, then expects both the key code and the display string for that
        // mode.
        fun check(version: Byte, mode: RecordMode, code: ByteArray, unit: String) {
            DataProtocol.deviceStartByte = version
            assertArrayEquals(code, getUnitCodeFromSetting(mode))
            assertEquals(unit, getUnitStringFromSetting(mode))
        }
        // Version 3 keeps one unit whatever the mode.
        check(DataProtocol.START_V3, RecordMode.vacuum, KEYCODE_UNIT_MBAR, DataProtocol.S_UNIT_MBAR)
        // Versions 1 and 2 keep one unit per mode; version 1 has no vacuum bar and sends inHg.
        check(DataProtocol.START_V2, RecordMode.vacuum, KEYCODE_UNIT_BAR, DataProtocol.S_UNIT_BAR)
        // The stored vBar comes out as inHg on version 1.
        check(DataProtocol.START_V1, RecordMode.vacuum, KEYCODE_UNIT_INHG, DataProtocol.S_UNIT_INHG)
        // In compression mode version 1 reads COMPRESSION_UNIT, which holds kPa.
        check(DataProtocol.START_V1, RecordMode.compression, KEYCODE_UNIT_KPA, DataProtocol.S_UNIT_KPA)
        // Any other meter gets psi.
        check(0, RecordMode.pressure, KEYCODE_UNIT_PSI, DataProtocol.S_UNIT_PSI)
        // Puts back the global start byte so that later tests do not see version 0.
        DataProtocol.deviceStartByte = DataProtocol.START_V1
    }
}

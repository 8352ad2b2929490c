/*
 * Decodes a pressure meter's byte stream into a signed reading, its display text and its unit.
 * putData runs each byte through a seven-step frame parser: start byte, state byte, unit byte,
 * three 7-bit value bytes, then a checksum byte. Parser state stays in this singleton between
 * calls, so a frame may arrive split across calls. Results reach the public fields only when the
 * checksum matches, and overflow frames take a fixed reading from getOFLValue based on unit and
 * device version.
 */
package com.rentevex.eepv700

import java.util.Locale
import kotlin.experimental.and

object DataProtocol {
    //state byte
    private val K_STATE_VACUUM: Byte = 0x01
    private val K_STATE_DEVICE_FUN: Byte = 0x02
    private val K_STATE_POINT1: Byte = 0x08
    private val K_STATE_POINT2: Byte = 0x10
    private val K_STATE_POINT3: Byte = 0x20
    /**
     * Bit 0x40 of the state byte is read as the overflow flag, not as a fourth decimal point.
     */
    private val K_STATE_POINT4: Byte = 0x40

    //unit byte
    private val K_UNIT_PSI: Byte = 0x01
    private val K_UNIT_INHG: Byte = 0x02
    private val K_UNIT_MMHG: Byte = 0x04
    private val K_UNIT_KPA: Byte = 0x08
    private val K_UNIT_INH2O: Byte = 0x10
    private val K_UNIT_CMH20: Byte = 0x20
    private val K_UNIT_BAR: Byte = 0x40
    /**
     * 0x40 + 0x20 = 0x60: mBar is signalled by the bar and cmH2O bits both being set.
     */
    private val K_UNIT_MBAR = (K_UNIT_BAR + K_UNIT_CMH20).toByte()

    /**
     * Each start byte opens a frame and also identifies device version 1, 2 or 3 for
     * inDeviceVersions.
     */
    internal val START_V1: Byte = 0x89.toByte()
    internal val START_V2: Byte = 0xF2.toByte()
    internal val START_V3: Byte = 0xF3.toByte()
    var bVacuum: Boolean = false
    /**
     * The Temp flags hold values from the frame being parsed and are copied to the public flags
     * only after the checksum passes.
     */
    private var bVaccumTemp: Boolean = false
    var bDeviceFun: Boolean = false
    private var bDeviceFunTemp: Boolean = false
    private var bPoint1: Boolean = false
    private var bPoint2: Boolean = false
    private var bPoint3: Boolean = false
    private var bOFLTemp: Boolean = false
    var bOFL: Boolean = false
    private var bPSI: Boolean = false
    private var bINHG: Boolean = false
    private var bMMHG: Boolean = false
    private var bKPA: Boolean = false
    private var bINH2O: Boolean = false
    private var bCMH2O: Boolean = false
    private var bBAR: Boolean = false
    private var bMBAR: Boolean = false
    private var checkSum: Byte = 0
    private var step: Int = 0
    private var valueTemp: Int = 0

    //value of meter
    var measuredValue: Double = 0.0

    val OL_STRING: String = "OFL"
    private val S_ERROR = "ERR"
    val S_UNIT_PSI = "psi"
    val S_UNIT_INHG = "inHg"
    val S_UNIT_MMHG = "mmHg"
    val S_UNIT_KPA = "kPa"
    val S_UNIT_INH2O = "inH2O"
    val S_UNIT_CMH2O = "cmH20"
    val S_UNIT_BAR = "bar"
    var S_UNIT_MBAR = "mBar"

    var unitString = ""

    var valueString = "0.000"
    var deviceStartByte: Byte = START_V1

    /**
     * Set on every putData call, even for an empty array or a frame that fails its checksum.
     */
    internal var bGetData: Boolean = false

    /**
     * True if any listed number 1 to 3 matches the stored start byte; other numbers and an empty
     * array give false.
     */
    fun inDeviceVersions(versions: Array<Int>): Boolean {
        var found: Boolean = false;
        for (version in versions) {
            found = when (version) {
                1 -> deviceStartByte == START_V1
                2 -> deviceStartByte == START_V2
                3 -> deviceStartByte == START_V3
                else -> false
            }
            if (found) {
                break;
            }
        }
        return found
    }

    fun isStartByte(data: Byte): Boolean {
        return data.equals(START_V1) || data.equals(START_V2) || data.equals(START_V3)
    }

    fun putData(dataArray: ByteArray) {

        bGetData = true

        for (data in dataArray) {

            // Any byte equal to a start byte restarts the frame, so the parser resynchronises
            // after a lost or corrupt byte.
            if (isStartByte(data) == true) {
                step = 0
            }

            if (step == 0)
                checkSum = data
            else
                checkSum = (checkSum + data).toByte()

            when (step) {
                0 -> {
                    step++
                    if (isStartByte(data))
                        step = 1
                    else
                        step = 0
                    // Every byte seen at step 0 is stored here, including a non-start byte that
                    // leaves step at 0.
                    deviceStartByte = data
                }
                1 -> {
                    step++

                    bVaccumTemp = (data and K_STATE_VACUUM) > 0
                    bDeviceFunTemp = (data and K_STATE_DEVICE_FUN) > 0

                    // If several point flags are set, the first in the order Point1, Point2,
                    // Point3 decides the scaling below.
                    bPoint1 = (data and K_STATE_POINT1) > 0
                    bPoint2 = (data and K_STATE_POINT2) > 0
                    bPoint3 = (data and K_STATE_POINT3) > 0

                    bOFLTemp = (data and K_STATE_POINT4) > 0
                }
                2 -> {
                    step++
                    bPSI = (data.and(K_UNIT_PSI) > 0)
                    bINHG = (data.and(K_UNIT_INHG) > 0)
                    bMMHG = (data.and(K_UNIT_MMHG) > 0)
                    bKPA = (data.and(K_UNIT_KPA) > 0)
                    bINH2O = (data.and(K_UNIT_INH2O) > 0)
                    // Checked before the single bits, since 0x60 would otherwise also set cmH2O
                    // and bar.
                    bMBAR = (data.and(K_UNIT_MBAR) == K_UNIT_MBAR)
                    if (!bMBAR) {
                        bCMH2O = (data.and(K_UNIT_CMH20) > 0)
                        bBAR = (data.and(K_UNIT_BAR) > 0)
                    } else {
                        bCMH2O = false
                        bBAR = false
                    }
                }
                // Steps 3 to 5 build a 21-bit value from the low seven bits of each byte, least
                // significant first: 0x10, 0x02, 0x00 gives 16 + 2*128 = 272.
                3 -> {
                    step++
                    valueTemp = data.toInt() and 0x7F
                }
                4 -> {
                    step++
                    valueTemp = valueTemp + ((data.toInt() and 0x7F) shl 7)
                }
                5 -> {
                    step++
                    valueTemp = valueTemp + ((data.toInt() and 0x7F) shl 14)
                }
                6 -> {
                    step = 0
                    // The checksum byte was already added above, so subtracting it leaves the
                    // byte-wrapped sum of the first six bytes; its low seven bits must equal the
                    // received byte.
                    checkSum = checkSum.minus(data).toByte()
                    if ((checkSum and 0x7f) == data) {
                        // Nothing below runs on a mismatch, so the previous reading, unit and
                        // flags stay as they were.
                        bDeviceFun = bDeviceFunTemp
                        bVacuum = bVaccumTemp

                        val bNegetive = bVacuum

                        bOFL = bOFLTemp

                        // Unit bits are tried in this fixed order, and a unit byte with none of
                        // them gives ERR.
                        if (bPSI)
                            unitString = S_UNIT_PSI
                        else if (bINHG)
                            unitString = S_UNIT_INHG
                        else if (bMMHG)
                            unitString = S_UNIT_MMHG
                        else if (bKPA)
                            unitString = S_UNIT_KPA
                        else if (bINH2O)
                            unitString = S_UNIT_INH2O
                        else if (bCMH2O)
                            unitString = S_UNIT_CMH2O
                        else if (bBAR)
                            unitString = S_UNIT_BAR
                        else if (bMBAR)
                            unitString = S_UNIT_MBAR
                        else
                            unitString = S_ERROR

                        measuredValue = valueTemp.toDouble()

                        if (bNegetive)
                            measuredValue = measuredValue * (-1)
                        // With raw 272: Point1 gives 27.2 shown as 027.2, Point2 gives 2.72 as
                        // 02.72, Point3 gives 0.272 as 0.272, and no point gives 0272.
                        if (bPoint1) {
                            measuredValue = measuredValue / 10.0
                            valueString = "%05.1f".format(Locale.US, measuredValue)
                        } else if (bPoint2) {
                            measuredValue = measuredValue / 100.0
                            valueString = "%05.2f".format(Locale.US, measuredValue)
                        } else if (bPoint3) {
                            measuredValue = measuredValue / 1000.0
                            valueString = "%05.3f".format(Locale.US, measuredValue)
                        } else {
                            valueString = "%04d".format(Locale.US, measuredValue.toInt())
                        }
                        // An overflow frame swaps the text for OFL and the scaled number for the
                        // fixed limit of its unit.
                        if (bOFL) {
                            valueString = OL_STRING
                            measuredValue = getOFLValue(unitString, bVacuum)
                        }
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Returns the negative value when vacuum is set, otherwise the larger positive value for a
     * version 3 device; for psi that is -14.7, 1000.0 or 500.0, and an unknown unit such as ERR
     * yields 0.0.
     */
    private fun getOFLValue(unitString: String, vacuum: Boolean): Double {

        if (unitString == S_UNIT_PSI)
            return if (vacuum) (-14.7) else if (inDeviceVersions(arrayOf(3))) 1000.0 else 500.0
        else if (unitString == S_UNIT_INHG)
            return if (vacuum) (-29.9) else if (inDeviceVersions(arrayOf(3))) 2036.0 else 1018.0
        else if (unitString == S_UNIT_MMHG)
            return if (vacuum) (-760.0) else if (inDeviceVersions(arrayOf(3))) 51714.9 else 25857.5
        else if (unitString == S_UNIT_KPA)
            return if (vacuum) (-101.28) else if (inDeviceVersions(arrayOf(3))) 6894.8 else 3447.4
        else if (unitString == S_UNIT_INH2O)
            return if (vacuum) (-407.0) else if (inDeviceVersions(arrayOf(3))) 27707.6 else 13853.8
        else if (unitString == S_UNIT_CMH2O)
            return if (vacuum) (-1033.0) else if (inDeviceVersions(arrayOf(3))) 70307.0 else 35153.5
        else if (unitString == S_UNIT_BAR)
            return if (vacuum) (-1.013) else if (inDeviceVersions(arrayOf(3))) 68.95 else 34.47
        else if (unitString == S_UNIT_MBAR)
            return if (vacuum) (-1012.5) else if (inDeviceVersions(arrayOf(3))) 68947.6 else 34473.8
        else
            return 0.0
    }
}

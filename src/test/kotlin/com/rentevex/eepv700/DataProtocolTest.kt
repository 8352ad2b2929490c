/*
 * Feeds hand-built seven-byte frames to DataProtocol.putData and checks the shared state it leaves
 * behind: the device version, unit text, formatted value, measured number, and the vacuum and
 * device-function flags. DataProtocol keeps a single state, so each put overwrites the last
 * reading, and partial bytes carry over from one call to the next.
 */
package com.rentevex.eepv700

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** DataProtocol.putData's frame rules (job 3). */
class DataProtocolTest {
    private val v1 = DataProtocol.START_V1
    private val v2 = DataProtocol.START_V2
    private val v3 = DataProtocol.START_V3

    /** start, state, unit, the value in 7-bit groups (low first), checksum = low 7 bits of the sum. */
    private fun frame(start: Byte, state: Int, unit: Int, value: Int, badSum: Boolean = false): ByteArray {
        val f = byteArrayOf(start, state.toByte(), unit.toByte(),
            (value and 0x7F).toByte(), (value shr 7 and 0x7F).toByte(), (value shr 14 and 0x7F).toByte(), 0)
        // badSum adds 1 before the 7-bit mask, so the stored byte always differs from the true
        // checksum.
        f[6] = ((f.take(6).sum() + if (badSum) 1 else 0) and 0x7F).toByte()
        return f
    }

    private fun put(f: ByteArray): String { DataProtocol.putData(f); return DataProtocol.valueString }

    @Test
    fun startByteSetsTheDeviceVersion() {
        for ((start, version) in listOf(v1 to 1, v2 to 2, v3 to 3)) {
            put(frame(start, 0, 1, 5))
            // Each start byte must select exactly one version, with no trace of the version from
            // the frame before.
            for (v in 1..3) assertEquals(v == version, DataProtocol.inDeviceVersions(arrayOf(v)))
        }
        assertFalse(DataProtocol.inDeviceVersions(arrayOf()))
    }

    @Test
    fun unitBitsWithMillibar() {
        // 0x41 expects psi rather than bar, and 0x60 expects mBar rather than bar or cmH20, so
        // combined bits are read as a whole and not bit by bit.
        val units = mapOf(0x60 to "mBar", 0x40 to "bar", 0x20 to "cmH20", 0x10 to "inH2O", 0x08 to "kPa",
            0x04 to "mmHg", 0x02 to "inHg", 0x01 to "psi", 0x41 to "psi", 0x00 to "ERR")
        for ((bits, unit) in units) {
            put(frame(v2, 0, bits, 5))
            assertEquals("unit bits $bits", unit, DataProtocol.unitString)
        }
    }

    @Test
    fun decimalPointsAndTheVacuumSign() {
        assertEquals("0272", put(frame(v1, 0x00, 1, 272)))
        // State bits 0x08, 0x10 and 0x20 put the point one, two or three digits from the right:
        // 272 becomes 027.2, 02.72 and 0.272, padded to four digits.
        assertEquals("027.2", put(frame(v1, 0x08, 1, 272)))
        assertEquals("02.72", put(frame(v1, 0x10, 1, 272)))
        assertEquals("0.272", put(frame(v1, 0x20, 1, 272)))
        assertEquals(0.272, DataProtocol.measuredValue, 1e-9)
        // State 0x11 combines the two-decimal bit with vacuum bit 0x01, which negates the value.
        assertEquals("-2.72", put(frame(v1, 0x11, 2, 272)))
        assertEquals(-2.72, DataProtocol.measuredValue, 1e-9)
        assertTrue(DataProtocol.bVacuum)
    }

    @Test
    fun badChecksumKeepsTheLastReading() {
        // State 0x02 sets the device-function flag, which the rejected frame must not clear.
        put(frame(v1, 0x02, 1, 100))
        put(frame(v1, 0x11, 2, 200, badSum = true))
        assertEquals("0100", DataProtocol.valueString)
        assertEquals("psi", DataProtocol.unitString)
        assertEquals(100.0, DataProtocol.measuredValue, 0.0)
        assertTrue(DataProtocol.bDeviceFun)
        assertFalse(DataProtocol.bVacuum)
    }

    @Test
    fun overflowLimitsByUnitAndVersion() {
        // With state bit 0x40 the value becomes the unit's limit: 1000 psi for version 3 against
        // 500 for version 1, negative when vacuum bit 0x01 is also set, and 0 for an unknown unit.
        val cases = listOf(
            Triple(frame(v1, 0x40, 0x01, 0), "psi", 500.0), Triple(frame(v3, 0x40, 0x01, 0), "psi", 1000.0),
            Triple(frame(v2, 0x41, 0x01, 0), "psi", -14.7), Triple(frame(v2, 0x40, 0x60, 0), "mBar", 34473.8),
            Triple(frame(v3, 0x40, 0x60, 0), "mBar", 68947.6), Triple(frame(v1, 0x41, 0x40, 0), "bar", -1.013),
            Triple(frame(v1, 0x40, 0x00, 0), "ERR", 0.0))
        for ((f, unit, limit) in cases) {
            assertEquals("OFL", put(f))
            assertEquals(unit, DataProtocol.unitString)
            assertEquals(limit, DataProtocol.measuredValue, 1e-9)
        }
    }

    @Test
    fun frameSplitAcrossTwoChunks() {
        put(frame(v1, 0, 1, 1))
        val f = frame(v2, 0x08, 0x08, 1234)
        // Four bytes alone must leave the old reading; the last three complete the frame.
        put(f.copyOfRange(0, 4))
        assertEquals("0001", DataProtocol.valueString)
        assertEquals("123.4", put(f.copyOfRange(4, 7)))
        assertEquals("kPa", DataProtocol.unitString)
        // A start byte inside a broken frame starts a new frame.
        assertEquals("0007", put(f.copyOfRange(0, 3) + frame(v1, 0, 1, 7)))
    }
}

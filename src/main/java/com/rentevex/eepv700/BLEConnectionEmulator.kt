/*
 * Imitates a device link with no radio. connect reports success after a delay, and sendData
 * changes a seven-byte frame as if the device obeyed commands. Each read of bConnected while
 * connected hands the listener a new frame whose reading walks randomly between 0 and a maximum,
 * so whatever polls bConnected sets the data rate.
 */
package com.rentevex.eepv700

import java.util.Random
import java.util.Timer
import java.util.TimerTask
import kotlin.experimental.and
import kotlin.experimental.or

class BLEConnectionEmulator(val mainActivity: MainActivity, val listener: BLEConnection.ConnectionListener) : BLEConnection(){
    override var bConnected: Boolean = false
        get() {
            // Reading the flag is what pushes emulated data: each read while connected calls
            // onDataRecived once, on the reading thread.
            if (field) {
                listener.onDataRecived(makeDataForEmulator())
            }
            return field
        }
    private var value: Int = 0
    private val dataHead: Byte = DataProtocol.START_V3
    /**
     * Frame layout: byte 0 is the header, bytes 1 and 2 are changed by commands, bytes 3 to 5
     * carry the reading in 7-bit groups, and byte 6 is the checksum. The same array is returned
     * for every frame.
     */
    var protocolValue = byteArrayOf(dataHead, 0, 2, 8, 0, 0, 0)
    private val maxVacuumValue = 30
    private val maxPressureValue = 30
    private var incValue = 5
    private var increase = true
    init {
        if (SettingsView.getRecordMode() == SettingsView.RecordMode.vacuum) {
            protocolValue = byteArrayOf(dataHead, 0, 2, 8, 0, 0, 0)
        }

    }

    private fun makeDataForEmulator(): ByteArray {
        val random = Random()
        // The step from the last call is applied first and then clamped. For example, value 28
        // plus a step of 5 gives 33, which is cut to 30, and increase becomes false.
        value += incValue
        if (DataProtocol.bVacuum) {
            if (value > maxVacuumValue) {
                value = maxVacuumValue
                increase = false
            } else if (value < 0) {
                value = 0
                increase = true
            }
            if (increase) {
                // maxVacuumValue/5 = 6, so the step size is 0 to 5. Its sign is the opposite of
                // the last step, with a step of 0 leading to a positive one.
                incValue =  random.nextInt(maxVacuumValue/5) * if (incValue > 0) -1 else 1
            } else {
                incValue =  random.nextInt(maxVacuumValue/5) * if (incValue > 0) -1 else 1
            }
        } else {
            if (value > maxPressureValue) {
                value = maxPressureValue
                increase = false
            } else if (value < 0) {
                value = 0
                increase = true
            }
            if (increase) {
                incValue =  random.nextInt(maxPressureValue/5) * if (incValue > 0) -1 else 1
            } else {
                incValue =  random.nextInt(maxPressureValue/5) * if (incValue > 0) -1 else 1
            }
        }

        // The reading is split into 7-bit groups, least significant first. 30 gives bytes 30, 0,
        // 0, and 200 would give 72, 1, 0.
        protocolValue[3] = (value and 0x7F).toByte()
        protocolValue[4] = (value shr 7 and 0x7F).toByte()
        protocolValue[5] = (value shr 14 and 0x7F).toByte()
        var checksum = 0
        for (i in 0..5)
            checksum += protocolValue[i]
        // The checksum is the signed sum of bytes 0 to 5, keeping the low 7 bits.
        protocolValue[6] = (checksum and 0x7F).toByte()
        return protocolValue
    }

    private fun sendDataForEmulator(data: ByteArray) {
        // The command code is read from byte 2, so data needs at least 3 bytes, or 4 for codes 2
        // and 4. Other codes change nothing.
        val cmdCode = data[2].toInt()
        if (cmdCode == 1) {
            // Code 1 toggles bit 0x02 of status byte 1.
            if (protocolValue[1] and 0x02 == 0x02.toByte()) {
                protocolValue[1] = protocolValue[1] and (2.inv()).toByte()
            } else {
                protocolValue[1] = protocolValue[1] or 0x02
            }
        } else if (cmdCode == 2) {
            protocolValue[2] = data[3]
        } else if (cmdCode == 4) {
            // Code 4 sets bit 0x01 of byte 1 when its argument is 1 and clears it for any other
            // value.
            if (data[3].toInt() == 1) {
                protocolValue[1] = protocolValue[1] or 0x01
            } else {
                protocolValue[1] = protocolValue[1] and (1.inv()).toByte()
            }

        }
    }

    override fun sendData(data: ByteArray): Boolean {
        sendDataForEmulator(data)
        return true
    }

    override fun disConnect() {
        // Assigning through the setter does not run the getter, so no frame is sent here.
        bConnected = false
        listener.onDisconnected()
    }
    override fun connect() {
        // Success is reported after 1000 ms on the Timer's own thread, not the main thread; the
        // Timer then ends its thread.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                bConnected = true
                listener.onConnected()
                timer.cancel()
            }
        }, 1000)
    }
    override fun connectGATT(): Boolean {
        return true
    }

    override fun disConnectGATT() {

    }
    override fun stopBLEScan() {

    }

}

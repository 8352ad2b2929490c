/*
 * Pairs a scanned BluetoothDevice with its RSSI; equality compares only addresses, so RSSI is
 * ignored.
 */
package com.rentevex.eepv700

import android.bluetooth.BluetoothDevice

class DeviceInfo{
    var device: BluetoothDevice
    var rssi = 0

    constructor(device: BluetoothDevice, rssi: Int){
        this.device = device
        this.rssi = rssi
    }

    fun getAddress(): String = device.address
    override fun equals(other: Any?): Boolean {
        return device.address == (other as DeviceInfo).device.address
    }
}

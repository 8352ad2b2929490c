/*
 * Common contract for the real and emulated device links: connection, scan and send calls, a
 * connected flag, and the callbacks that report scan results, link changes and incoming data.
 */
package com.rentevex.eepv700

abstract class BLEConnection {

    abstract fun connectGATT(): Boolean
    abstract fun disConnectGATT()
    abstract fun connect()
    abstract fun disConnect()
    abstract fun sendData(data: ByteArray): Boolean
    abstract fun stopBLEScan()

    abstract val bConnected: Boolean

    interface ConnectionListener {
        fun onConnected()
        fun onDisconnected()
        fun onDataRecived(data: ByteArray)
        fun onFindingBLE()
        fun onFoundBLE()
        fun onNotFoundBLE()
    }

    companion object {
        // Stops scanning after a pre-defined scan period.
        const val SCAN_PERIOD: Long = 3000
    }

}

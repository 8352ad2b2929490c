/*
 * Connects through BLE4Service and reports results to a ConnectionListener. Construction registers
 * a receiver for string broadcast actions. connectGATT checks BLE support and the adapter, then
 * binds and starts BLE4Service, whose binder fills mBLE4Service. Later broadcasts drive the steps:
 * a found device starts a GATT connection, GATT connect and disconnect set the service's
 * bConnected and notify the listener, and incoming data is passed on. connectGATT has to run
 * before connect, because only it sets mBtAdapter. disConnectGATT undoes the registration made in
 * init.
 */
package com.rentevex.eepv700

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.widget.Toast

/**
 * @file    BLE4Connection.kt
 * @brief   **BLE4 블루투스** 연결
 */
class BLE4Connection(val mainActivity: MainActivity, val listener: BLEConnection.ConnectionListener) :
    BLEConnection() {
    /**
     * Each code maps to a localized message in errorMessage, and errorNum holds the most recent
     * code.
     */
    private enum class ErrorNum{NO_ERROR, NOT_SUPPORTED, BLUETOOTH_OFF, NOT_FOUND_DEVICE, DISCONNECTED, BLUETOOTH_INIT_FAILURE}
    private val errorMessage = HashMap<ErrorNum, String>()

    private var errorNum = ErrorNum.NO_ERROR

    private var bleIntentFilter: IntentFilter? = null

    /**
     * NO_ERROR maps to an empty string, so "No Error" comes back only for a code that has no
     * entry.
     */
    private val curErrorMessage: String
        get(){
            val msg = errorMessage[errorNum]
            return msg ?: "No Error"
        }

    /**
     * Reads false until the service is bound.
     */
    override val bConnected:Boolean
    get() {
        return mBLE4Service?.bConnected ?: false
    }

    companion object {
        /**
         * Kept in the companion object, so every instance shares the adapter that connectGATT
         * sets.
         */
        var mBtAdapter: BluetoothAdapter? = null
    }

    // BLE
    private var mBLE4Service: BLE4Service? = null

    // Code to manage Service lifecycle.
    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, rawBinder: IBinder) {
            // The cast assumes BLE4Service returns its LocalBinder.
            mBLE4Service = (rawBinder as BLE4Service.LocalBinder).get4Service()
        }

        override fun onServiceDisconnected(classname: ComponentName) {
            // Once this is null, the forwarding calls below that use ?. do nothing.
            mBLE4Service = null
        }
    }

    private val mBLEReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ACTION_DEVICE_IDENTIFY_START" -> {
                    // Device identification is started.
                }
                "ACTION_DEVICE_LIST" -> {
                    // Device list.
                }
                "ACTION_DEVICE_CONNECT" -> {
                    // Connect to devices.
                    connectAction()
                }
                "ACTION_FIND_DEVICE" -> {
                    // FInd AP4 Device.
                    listener.onFoundBLE()
                    // If the service is not bound yet, connect() is tried instead of a direct GATT
                    // connection.
                    if(mBLE4Service == null) {
                        connect()
                        return
                    }
                    mBLE4Service!!.connectGatt()
                }
                "NOT_FOUND_DEVICE" -> {
                    // Not found AP4 device.
                    errorNum = ErrorNum.NOT_FOUND_DEVICE
                    listener.onNotFoundBLE()
                }
                "ACTION_GATT_CONNECT" -> {
                    // GATT events are ignored until the service is bound.
                    if(mBLE4Service == null) return
                    mBLE4Service!!.bConnected = true
                    listener.onConnected()
                }
                "ACTION_GATT_DISCONNECT" -> {
                    if(mBLE4Service == null) return
                    mBLE4Service!!.bConnected = false
                    listener.onDisconnected()
                }
                "ACTION_GATT_ERROR" -> {
                }
                "ACTION_DATA_AVAILABLE" -> {
                    val data = intent.getByteArrayExtra("CHARACTERISTIC_DATA")
                    // Passes on the raw bytes from the "CHARACTERISTIC_DATA" extra.
                    listener.onDataRecived(data!!)
                }
            }
        }

        private fun connectAction() {
            // Does nothing if a GATT link already exists, so a repeated broadcast does not
            // reconnect.
            if(mBLE4Service!!.bConnected) return

            // Always takes the first entry of BLE4Service.deviceList as the target device.
            mBLE4Service!!.mBtDevice =  BLE4Service.deviceList[0].device
            mBLE4Service!!.connectGatt()
        }
    }

    /**
     * Messages are read from resources once. The receiver is registered here, at construction, so
     * it already listens before connectGATT runs.
     */
    init {
        errorMessage[ErrorNum.NO_ERROR] = ""
        errorMessage[ErrorNum.NOT_SUPPORTED] = mainActivity.getString(R.string.msg_not_supported_ble)
        errorMessage[ErrorNum.BLUETOOTH_OFF] = mainActivity.getString(R.string.msg_ble_off)
        errorMessage[ErrorNum.NOT_FOUND_DEVICE] = mainActivity.getString(R.string.msg_not_found_ble_device)
        errorMessage[ErrorNum.DISCONNECTED] = mainActivity.getString(R.string.msg_ble_disconnected)
        errorMessage[ErrorNum.BLUETOOTH_INIT_FAILURE] = mainActivity.getString(R.string.msg_fail_init_ble)

        // From API 33, RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mainActivity.registerReceiver(mBLEReceiver, getGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED)
        } else {
            mainActivity.registerReceiver(mBLEReceiver, getGattUpdateIntentFilter())
        }
    }

    /**
     * Built once and cached in bleIntentFilter, so later calls return the same filter.
     */
    private fun getGattUpdateIntentFilter(): IntentFilter {
        if (bleIntentFilter == null) {
            bleIntentFilter = IntentFilter()
            with(bleIntentFilter!!) {
                addAction("ACTION_DATA_AVAILABLE")
                addAction("ACTION_GATT_CONNECT")
                addAction("ACTION_GATT_DISCONNECT")
                addAction("ACTION_GATT_ERROR")
                addAction("NOT_FOUND_DEVICE")
                addAction("ACTION_FIND_DEVICE")
                addAction("ACTION_DEVICE_LIST")
                addAction("ACTION_DEVICE_CONNECT")
                addAction("ACTION_DEVICE_IDENTIFY_START")
            }
        }
        return bleIntentFilter!!
    }

    override fun connectGATT():Boolean {
        // checks if BLE feature is available on the device. if not shows the message below.
        if (!mainActivity.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            errorNum = ErrorNum.NOT_SUPPORTED
            Toast.makeText(mainActivity, curErrorMessage, Toast.LENGTH_SHORT).show()
            return false
        }

        val bluetoothManager = mainActivity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

        mBtAdapter = bluetoothManager.adapter

        // After asking the user to turn Bluetooth on, the method still goes on to bind the
        // service.
        if (mBtAdapter == null || !mBtAdapter!!.isEnabled){
            errorNum = ErrorNum.BLUETOOTH_OFF
            Toast.makeText(mainActivity, curErrorMessage, Toast.LENGTH_SHORT).show()

            //Dose not use notice screen
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            mainActivity.startActivity(enableBtIntent)
        }

        val gattServiceIntent = Intent(mainActivity, BLE4Service::class.java)
        // BIND_AUTO_CREATE creates the service when it binds, and startService keeps it started
        // apart from the binding.
        mainActivity.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)
        mainActivity.startService(gattServiceIntent)

        // Returns false on every path, and the outcome is reported later through the receiver and
        // listener.
        return false
    }

    override fun disConnectGATT() {
        // Unbinds only when mBtAdapter is set, and connectGATT sets it before binding.
        mainActivity.unregisterReceiver(mBLEReceiver)
        if (mBtAdapter != null) {
            mainActivity.unbindService(mServiceConnection)
        }
    }

    override fun connect() {
        // mBtAdapter is null until connectGATT has run, so calling this earlier reports Bluetooth
        // as off.
        if (mBtAdapter == null || !mBtAdapter!!.isEnabled) {
            errorNum = ErrorNum.BLUETOOTH_OFF
            // DataProvider.connect calls this on a Timer thread, where a Toast cannot be made.
            mainActivity.runOnUiThread { Toast.makeText(mainActivity, curErrorMessage, Toast.LENGTH_SHORT).show() }
            return
        }
        // Does nothing while the service is unbound.
        mBLE4Service?.connect()
    }

    override fun disConnect() {
        mBLE4Service?.disConnect(false)
    }

    override fun stopBLEScan(){
        mBLE4Service?.stopBLEScan()
    }

    override fun sendData(data: ByteArray): Boolean {
        // Returns false while the service is unbound, and otherwise returns the service's own
        // result.
        return mBLE4Service?.sendData(data) ?: false
    }
}

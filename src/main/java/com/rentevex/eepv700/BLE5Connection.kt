/*
 * Drives a device link through BLE5Service intents and turns the service's broadcasts back into
 * ConnectionListener callbacks. Building the object registers a receiver for scan, discovery,
 * connection, data and OTA broadcasts, and disConnectGATT unregisters it, so that call belongs at
 * the end of the object's life. connect starts a timed scan. A discovered device triggers a
 * connect request, and a CONNECTED status switches the link to serial mode and sets bConnected.
 * bConnected gates sendData and disConnect, while bIsScanning, set by scanForDevices and by scan
 * broadcasts, gates starting and stopping scans.
 */
package com.rentevex.eepv700

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.widget.Toast

import java.util.HashMap

class BLE5Connection(val mainActivity: MainActivity, val listener: BLEConnection.ConnectionListener) : BLEConnection(){
    private var bIsScanning: Boolean = false
    /**
     * Runs the scan start and scan timeout posted by scanForDevices on the thread that built this
     * object.
     */
    private var mHandler: Handler = Handler()
    /**
     * Last address taken from a discovery broadcast, kept after the connect request is sent.
     */
    private var deviceAddress: String? = null

    override fun disConnectGATT() {
        // Removes the receiver registered in init, so this may run only once per instance. No
        // later DISCONNECTED broadcast can reach this object, so the flag is cleared here
        // directly.
        mainActivity.unregisterReceiver(mBLEReceiver)
        bConnected = false
    }

    /**
     * Does nothing while connected; an already running scan is also left alone by scanForDevices.
     */
    override fun connect() {
        if (!bConnected) {
            scanForDevices()
        }
    }
    override fun disConnect() {
        // The flag is cleared only when the service later broadcasts DISCONNECTED.
        if (bConnected) {
            BLE5Service.startActionBGXDisConnect(mainActivity)
        }
    }
    override fun sendData(data: ByteArray): Boolean {
        if (bConnected) {
            BLE5Service.startActionBGXSendData(mainActivity, data)
        }
        // True only when the data was handed to the service.
        return bConnected
    }

    override var bConnected: Boolean = false
    /**
     * Every listener callback and every change of bConnected or bIsScanning after a scan starts
     * comes through this receiver.
     */
    private val mBLEReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.silabs.bgx.intent.scan-mode-change" -> {
                    val status = intent.getSerializableExtra("scan status") as BGX_SCAN_STATUS
                    when (status) {
                        BGX_SCAN_STATUS.SCAN_SUCCESS -> {
                            // Clearing the flag here keeps the SCAN_PERIOD timeout from sending a
                            // stop for a scan that has already ended.
                            bIsScanning = false
                            listener.onFoundBLE()
                        }
                        BGX_SCAN_STATUS.SCAN_FAIL -> {
                            bIsScanning = false
                            listener.onNotFoundBLE()
                        }
                        BGX_SCAN_STATUS.SCANNING -> {
                            bIsScanning = true
                            listener.onFindingBLE()
                        }
                        else -> {
                        }
                    }
                }
                "com.silabs.bgx.intent.scan-device-discovered" -> {
                    // Each discovery broadcast starts a connect request. The `!!` throws if the
                    // record has no "device address" entry.
                    val deviceRecord = intent.getSerializableExtra("device record") as HashMap<String, String>
                    deviceAddress = deviceRecord.get("device address")
                    BLE5Service.startActionBGXConnect(context, deviceAddress!!, NEW_BLE_FIRMWARE_VERSION)
                }
                "com.silabs.bgx.intent.connection-status-change" -> {
                    var status = intent.getSerializableExtra("bgx connection status") as BGX_CONNECTION_STATUS
                    when (status) {
                        BGX_CONNECTION_STATUS.CONNECTED -> {
                            // Serial mode is requested before listeners hear of the connection, so
                            // data they send at once goes to a link being set up for it.
                            BLE5Service.startActionBGXSerialMode(mainActivity)
                            bConnected = true
                            listener.onConnected()
                        }
                        BGX_CONNECTION_STATUS.DISCONNECTED -> {
                            bConnected = false
                            listener.onDisconnected()
                        }
                        else -> {
                        }
                    }
                }
                "com.silabs.bgx.intent.data-received" -> {
                    val data = intent.getByteArrayExtra("received data")
                    // Throws if the broadcast carries no "received data" extra.
                    listener.onDataRecived(data!!)
                }
                "com.silabs.bgx.ota.status" -> {
                    val status = intent.getSerializableExtra("ota process status") as OTA_STATUS
                    when (status) {
                        OTA_STATUS.DOWNLOAD_START -> {
                            Toast.makeText(context.applicationContext, "Download Start", Toast.LENGTH_SHORT).show()
                        }
                        OTA_STATUS.DOWNLOAD_FINISH -> {
                            Toast.makeText(context.applicationContext, "Download Finish", Toast.LENGTH_SHORT).show()
                            // Kept for the INSTALLING percentage; it stays 0 until a
                            // DOWNLOAD_FINISH broadcast arrives.
                            OTAImageSize = intent.getIntExtra("ota process status data", 0);
                        }
                        OTA_STATUS.INSTALL_START -> {
                            Toast.makeText(context.applicationContext, "Install Start", Toast.LENGTH_SHORT).show()
                        }
                        OTA_STATUS.INSTALLING -> {
                            val sentSize = intent.getIntExtra("ota process status data", 0)
                            // Integer percent, truncated: 512 bytes sent of a 2048-byte image
                            // gives 512*100/2048 = 25.
                            val percentageStatus = sentSize*100/OTAImageSize
                            Toast.makeText(context.applicationContext, "Installing " +
                                    "${percentageStatus}%", Toast.LENGTH_SHORT).show()
                        }
                        OTA_STATUS.INSTALL_FINISH -> {
                            Toast.makeText(context.applicationContext, "Install Finish", Toast.LENGTH_SHORT).show()
                            // Asks the service to drop the link once the install ends; the request
                            // goes out only while bConnected is true.
                            disConnect()

                        }
                        OTA_STATUS.OTA_INVALID -> {
                            val deviceVersion = intent.getStringExtra("ota process status data")
                            Toast.makeText(context.applicationContext, deviceVersion!! + "OTA is not needed!!", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    init {
        val mBLEIntentFilter = IntentFilter("com.silabs.bgx.intent.scan-device-discovered")
        mBLEIntentFilter.addAction("com.silabs.bgx.intent.connection-status-change")
        mBLEIntentFilter.addAction("com.silabs.bgx.intent.data-received")
        mBLEIntentFilter.addAction("com.silabs.bgx.intent.scan-mode-change")
        mBLEIntentFilter.addAction("com.silabs.bgx.ota.status")
        // From Android 13, a receiver registered at runtime must state whether it is exported.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mainActivity.registerReceiver(mBLEReceiver, mBLEIntentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            mainActivity.registerReceiver(mBLEReceiver, mBLEIntentFilter)
        }
    }

    override fun stopBLEScan() {
        // Sends no stop request when no scan is known to be running.
        if (bIsScanning) {
            BLE5Service.startActionStopScan(mainActivity)
        }
    }

    private fun scanForDevices() {
        if (!bIsScanning) {
            // Set before the service confirms, so a second connect during the delay cannot start
            // another scan.
            bIsScanning =
                true
            // A timeout left from an earlier scan must not stop this one.
            mHandler.removeCallbacksAndMessages(null)
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed({
                BLE5Service.startActionStartScan(mainActivity)
            }, 0L)
            // Ends the scan after SCAN_PERIOD (3000 ms) only if no SCAN_SUCCESS or SCAN_FAIL
            // broadcast has cleared the flag in the meantime.
            mHandler.postDelayed({
                if (bIsScanning) {
                    BLE5Service.startActionStopScan(mainActivity)
                }
            }, SCAN_PERIOD)
        }
    }
    /**
     * Reports success without doing any work, since connection work goes through BLE5Service
     * intents.
     */
    override fun connectGATT(): Boolean {
        return true
    }

    /**
     * Passed with each connect request; only this class can assign it.
     */
    var NEW_BLE_FIRMWARE_VERSION: String? = null
        private set
    private var OTAImageSize: Int = 0


}

/*
 * Runs Bluetooth LE scanning, connection, serial data transfer and over-the-air firmware update
 * for one peripheral, driven by actions that the companion start functions send to this intent
 * service. onHandleIntent routes each action either to a scan call or to the process-wide
 * Properties object kept in the companion, which owns the scanner, the GATT client and a FIFO of
 * pending GATT operations. Only one queued operation runs at a time: executeNextGattIntent sets a
 * busy flag, and the GATT callbacks clear it and post the next entry to the handler. After a
 * connect, a timer waits for bonding before discovering services, which queues notification setup
 * and a firmware revision read whose result may start a download and the chunked OTA write
 * sequence. Results reach the app as broadcasts limited to this package.
 */
package com.rentevex.eepv700

import android.app.IntentService
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.ParcelUuid
import android.util.Log

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Arrays
import java.util.Objects
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import javax.net.ssl.HttpsURLConnection

/**
 * IntentService handles each start intent in onHandleIntent on one worker thread, one at a time;
 * state that must outlive a service instance lives in the companion's mProperties.
 */
class BLE5Service : IntentService("BGXpressService") {
    /**
     * Opened on the downloaded image by handleFirmwareDownload and read in kChunkSize pieces by
     * writeOTAImageChunk, which closes it after the final chunk.
     */
    private var mOTAImageFileInputStream: FileInputStream? = null
    /**
     * Total byte length of the downloaded image; writeOTAImageChunk compares it with mOTASentSize
     * to spot the final chunk.
     */
    var mOTAImageSize = 0
    /**
     * Bytes read from the image so far; reset to 0 before each install and reported with the
     * INSTALLING status.
     */
    var mOTASentSize = 0
    /**
     * Sent as the x-api-key request header on the firmware download.
     */
    private val FIRMWARE_DOWNLOD_SITE_API_KEY =
        "YOUR_FIRMWARE_API_KEY"
    /**
     * Largest number of image bytes written to the OTA data characteristic in one write.
     */
    private val kChunkSize = 244

    // Device data and link events go to this app's own receivers only.
    override fun sendBroadcast(intent: Intent) = super.sendBroadcast(intent.setPackage(packageName))

    /**
     * mProperties is created only once per process, so every later service instance reuses the
     * same scanner, GATT client and queue. The Handler inside Properties is built here on the main
     * thread, so queued GATT operations run on the main looper.
     */
    override fun onCreate() {
        super.onCreate()
        if(mProperties == null){
            mProperties = Properties()
        }
        // Scanner setup runs only while no scanner is stored; if the adapter returns no scanner,
        // for example with Bluetooth turned off, the field stays null and this block runs again on
        // the next onCreate.
        if(mProperties!!.mLEScanner == null) {
            mProperties!!.mScanResults =
                ArrayList<BluetoothDevice>()
            mProperties!!.mLEScanner = BluetoothAdapter.getDefaultAdapter()
                .bluetoothLeScanner
            mProperties!!.filters =
                ArrayList<ScanFilter>()
            // Scans report only advertisers that list the BGXSS service UUID.
            val scanFilterBuilder = ScanFilter.Builder()
            scanFilterBuilder.setServiceUuid(
                ParcelUuid(Companion.BGXSS_UUID)
            )
            (mProperties!!.filters as java.util.ArrayList<ScanFilter>).add(
                scanFilterBuilder.build()
            )
            val scanSettingBuilder = ScanSettings.Builder()
            scanSettingBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            mProperties!!.settings = scanSettingBuilder.build()
        }
    }

    /**
     * An intent without an action throws at the !! below. Unknown actions are ignored, and every
     * branch that reaches mProperties does nothing while it is null.
     */
    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            val action: String = intent.action!!
            if (action == ACTION_START_SCAN) {
                handleActionStartScan()
            } else if (action == ACTION_STOP_SCAN) {
                handleActionStopScan()
            } else if (action == ACTION_BGX_CONNECT) {
                // DEVICE_ADDRESS must be set; connectDevice matches it only against devices from
                // the latest scan.
                mProperties?.connectDevice(
                    intent.getStringExtra(DEVICE_ADDRESS)!!
                )
            } else if (action == ACTION_BGX_DISCONNECT) {
                mProperties?.disconnectDevice()
            } else if (action == ACTION_WRITE_SERIAL_BIN_DATA) {
                // Writes and bus-mode reads go through the queue instead of running at once, so
                // they wait until the GATT operation in progress has reported back.
                mProperties?.queueGattIntent(intent)
            } else if (action == ACTION_READ_BUS_MODE) {
                mProperties?.queueGattIntent(intent)
            }
        }
    }

    /**
     * SCANNING is broadcast right after asking the scanner to start; a failed start is reported
     * later by onScanFailed.
     */
    private fun handleActionStartScan() {
        mProperties?.scanStart()
        val intent = Intent()
        intent.setAction(BGX_SCAN_MODE_CHANGE)
        intent.putExtra(SCAN_STATUS, BGX_SCAN_STATUS.SCANNING)
        sendBroadcast(intent)
    }

    /**
     * Also called from onScanResult, so the scan stops as soon as the first new named device is
     * reported.
     */
    fun handleActionStopScan() {
        mProperties?.scanStop()
        val intent = Intent()
        intent.setAction(BGX_SCAN_MODE_CHANGE)
        val properties = mProperties
        // SCAN_FAIL is sent only when the result list exists and is empty; a missing Properties
        // also counts as success.
        if (properties == null || properties.mScanResults == null || properties.mScanResults.size != 0) {
            intent.putExtra(SCAN_STATUS, BGX_SCAN_STATUS.SCAN_SUCCESS)
        } else {
            intent.putExtra(SCAN_STATUS, BGX_SCAN_STATUS.SCAN_FAIL)
        }
        sendBroadcast(intent)
    }

    /**
     * Expects firmwareVer as a part ID and a version joined by the first dot, e.g. "X.1.2" gives
     * partID "X" and version "1.2". A string without a dot makes indexOf return -1 and
     * substring(0, -1) throw, which the catches below do not cover. On success the image is opened
     * for reading and an OTA start is queued.
     */
    fun handleFirmwareDownload(firmwareVer: String?) {
        var connection: HttpsURLConnection? =
            null
        val partID = firmwareVer!!.substring(0, firmwareVer.indexOf('.'))
        val version = firmwareVer.substring(firmwareVer.indexOf('.') + 1)
        val firmwareFile = File(filesDir, firmwareVer)
        // Any earlier copy is removed so the image is always fetched again; if the delete fails,
        // the check below skips the download.
        if (firmwareFile.exists()) {
            firmwareFile.delete()
        }
        if (!firmwareFile.exists()) {
            try {
                val url: URL
                // Only the two known part IDs map to a download URL; any other value logs and
                // returns before a connection is opened.
                url = if (partID.equals("BGX13P")) {
                    URL(
                        "https://xpress-api.zentri.com/platforms/bgx13p_v2/products/bgx13/versions/$version"
                    )
                } else if (partID.equals("BGX13S")) {
                    URL(
                        "https://xpress-api.zentri.com/platforms/bgx13s_v2/products/bgx13/versions/$version"
                    )
                } else {
                    Log.e("bgx_dbg", "Invalid partID")
                    return
                }
                connection = url.openConnection() as HttpsURLConnection
                connection.addRequestProperty("x-api-key", FIRMWARE_DOWNLOD_SITE_API_KEY)
                val inputStream: InputStream =
                    BufferedInputStream(connection.inputStream)
                if (connection.responseCode == HttpURLConnection.HTTP_OK) { // firmware found on the server
                    Log.d("bgx_dbg", "HTTP OK")
                    firmwareFile.createNewFile()
                    val outputStream: OutputStream =
                        FileOutputStream(firmwareFile)
                    val buffer = ByteArray(1024)
                    var bufferLength = 0
                    try {
                        // Copies in 1024-byte blocks until read returns -1 at end of stream; both
                        // streams are closed even if a write fails.
                        while (inputStream.read(buffer).also { bufferLength = it } != -1) {
                            outputStream.write(buffer, 0, bufferLength)
                        }
                        outputStream.flush()
                    } finally {
                        outputStream.close()
                        inputStream.close()
                    }
                    // Stream and sizes are set before the OTA start is queued, because the control
                    // write callback begins reading chunks right away.
                    mOTAImageFileInputStream =
                        FileInputStream(firmwareFile)
                    mOTAImageSize = firmwareFile.length().toInt()
                    mOTASentSize = 0
                    val intent = Intent()
                    intent.setAction(ACTION_START_OTA_UPDATE)
                    // The firmware read that led here still holds the busy flag, so this entry
                    // runs only after onCharacteristicRead clears it.
                    mProperties?.queueGattIntent(intent)
                }
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }finally {
                // Runs on every path that opened a connection, including failed reads.
                if(connection!=null) connection.disconnect()
            }
        }
    }

    /**
     * Holds all Bluetooth state for the process; as an inner class, its sendBroadcast and
     * applicationContext calls go to the service instance that created it in onCreate.
     */
    inner class Properties {
        /**
         * True from the moment executeNextGattIntent starts an operation until a GATT callback
         * clears it; read outside the lock, hence volatile.
         */
        @Volatile
        private var fGattBusy = false
        internal var mLEScanner: BluetoothLeScanner? = null
        internal var filters: List<ScanFilter>? = null
        internal var settings: ScanSettings? = null
        /**
         * Devices found since the last scanStart, without duplicates; connectDevice can only
         * connect to addresses in this list.
         */
        internal var mScanResults = ArrayList<BluetoothDevice>()
        var mBluetoothGatt: BluetoothGatt? = null
        /**
         * Last state seen by onConnectionStateChange; its initial 0 equals
         * BluetoothProfile.STATE_DISCONNECTED, so connectDevice works before any callback.
         */
        var mDeviceConnectionState = 0
        var mSendCharacteristic: BluetoothGattCharacteristic? = null
        var mReceiveCharacteristic: BluetoothGattCharacteristic? = null
        var mBGXSS: BluetoothGattService? = null
        var mBGXSSModeCharacteristic: BluetoothGattCharacteristic? = null
        var mFirmwareRevisionCharacteristic: BluetoothGattCharacteristic? = null
        var mOTAService: BluetoothGattService? = null
        var mOTAControlCharacteristic: BluetoothGattCharacteristic? = null
        var mOTADataCharacteristic: BluetoothGattCharacteristic? = null
        /**
         * Created on the thread that builds Properties, the main thread in onCreate; every queued
         * operation runs there.
         */
        private var mHandler = Handler()
        /**
         * FIFO of pending GATT operations, each an Intent whose action selects the operation;
         * guarded by synchronized(this).
         */
        private var mIntentArray = ArrayList<Intent>()
        /**
         * Non-null only while the bond-polling timer runs.
         */
        private var mConnectionTimer: Timer?
        private val mGattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
            // Repeated reports of the same state are ignored, so each transition is broadcast
            // once.
            override fun onConnectionStateChange(
                gatt: BluetoothGatt,
                status: Int,
                newState: Int
            ) {
                super.onConnectionStateChange(gatt, status, newState)
                if (mDeviceConnectionState != newState) {
                    mDeviceConnectionState = newState
                    val intent = Intent()
                    intent.action = BGX_CONNECTION_STATUS_CHANGE
                    intent.putExtra(DEVICE, gatt.device)
                    when (mDeviceConnectionState) {
                        BluetoothProfile.STATE_CONNECTED -> {
                            // Bonding is requested right away; the timer then polls the bond state
                            // and starts service discovery once bonded, so CONNECTED is only
                            // broadcast after discovery.
                            if (mBluetoothGatt != null) {
                                mBluetoothGatt!!.device.createBond()
                                intent.putExtra(
                                    CONNECT_STATUS,
                                    BGX_CONNECTION_STATUS.INTERROGATING
                                )
                                startConnectionTimer()
                                sendBroadcast(intent)
                            }
                        }
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            cancelConnectionTimer()
                            // mBluetoothGatt may already be null when disconnectDevice started the
                            // drop; the close below then still acts on the callback's own gatt
                            // argument.
                            if (mBluetoothGatt != null) {
                                if (mBluetoothGatt != null) {
                                    mBluetoothGatt!!.disconnect()
                                }
                                mBluetoothGatt = null
                            }
                            // The next connect opens a new client, and an operation cut off by the
                            // drop no longer holds the queue.
                            gatt.close()
                            initGattBusyFlagAndIntentArray()
                            intent.putExtra(
                                CONNECT_STATUS,
                                BGX_CONNECTION_STATUS.DISCONNECTED
                            )
                            sendBroadcast(intent)
                        }
                    }
                }
            }

            // Runs after the bond timer calls discoverServices; any service or characteristic the
            // peripheral lacks leaves its field null. Notification setup is queued before the
            // firmware read, so received data is enabled before an OTA check can begin.
            override fun onServicesDiscovered(
                gatt: BluetoothGatt,
                status: Int
            ) {
                super.onServicesDiscovered(gatt, status)
                val deviceInfoService = gatt.getService(DEVICE_INFO_SERVICE_UUID)
                mFirmwareRevisionCharacteristic =
                    deviceInfoService?.getCharacteristic(FIRMWARE_REVISION_CHARACTERISTIC_UUID)
                mBGXSS = gatt.getService(BGXSS_UUID)
                mSendCharacteristic = mBGXSS?.getCharacteristic(SEND_CHARACTERISTIC_UUID)
                mReceiveCharacteristic = mBGXSS?.getCharacteristic(RECEIVE_CHARACTERISTIC_UUID)
                mBGXSSModeCharacteristic = mBGXSS?.getCharacteristic(BGXSS_MODE_CHARACTERISTIC_UUID)
                mOTAService = gatt.getService(OTA_SERVICE_UUID)
                mOTAControlCharacteristic =
                    mOTAService?.getCharacteristic(OTA_CONTROL_CHARACTERISTIC_UUID)
                mOTADataCharacteristic = mOTAService?.getCharacteristic(OTA_DATA_CHARACTERISTIC_UUID)
                var intent = Intent()
                intent.setAction(ENABLE_RECEIVE_NOTIFICATION)
                queueGattIntent(intent)
                intent = Intent()
                intent.action = BGX_CONNECTION_STATUS_CHANGE
                intent.putExtra(
                    CONNECT_STATUS,
                    BGX_CONNECTION_STATUS.CONNECTED
                )
                intent.putExtra(DEVICE, mBluetoothGatt?.device)
                sendBroadcast(intent)
                // The firmware read is queued only when the revision characteristic exists, so
                // without it no OTA check happens.
                if (mFirmwareRevisionCharacteristic != null) {
                    intent = Intent()
                    intent.setAction(ACTION_READ_FIRMWARE_REVISION)
                    queueGattIntent(intent)
                }
            }

            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic
            ) {
                // Only notifications from the receive characteristic are forwarded, as raw bytes
                // under RECEIVE_DATA.
                if (mReceiveCharacteristic == characteristic) {
                    val receivedData = mReceiveCharacteristic?.value
                    val intent = Intent(BGX_DATA_RECEIVED)
                    intent.putExtra(RECEIVE_DATA, receivedData)
                    sendBroadcast(intent)
                }
                super.onCharacteristicChanged(gatt, characteristic)
            }

            override fun onCharacteristicRead(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int
            ) {
                // Reads of other characteristics, such as the bus mode read, are not broadcast but
                // still release the queue below.
                if (mFirmwareRevisionCharacteristic == characteristic) {
                    val ver = characteristic.getStringValue(0)
                    // Only the part before the first '-' is compared, e.g. a revision "1.2.3-45"
                    // compares as "1.2.3". With NewFirmwareVersion null no OTA status is sent at
                    // all.
                    val temp_ver = ver.split("-").toTypedArray()
                    if (NewFirmwareVersion != null) {
                        if (temp_ver[0] != NewFirmwareVersion) { // installed firmware differs from the required one
                            Log.d("bgx_dbg", "Firmware\uc744 \uc5c5\ub370\uc774\ud130 \ud574\uc57c \ud568")
                            sendOTAStatus(
                                OTA_STATUS.DOWNLOAD_START,
                                0
                            )
                            // handleFirmwareDownload returns only after the whole image is saved,
                            // so the busy flag below is cleared after the download.
                            NewFirmwareVersion?.let {
                                handleFirmwareDownload(
                                    it
                                )
                            }
                        } else {
                            // A match sends OTA_INVALID, which sendOTAStatus pairs with the
                            // version string instead of a number.
                            sendOTAStatus(
                                OTA_STATUS.OTA_INVALID,
                                0
                            )
                        }
                    }
                }
                mProperties?.clearGattBusyFlagAndExecuteNext()
            }

            // Write callbacks drive three chains without releasing the queue in between: serial
            // chunks, OTA control steps and OTA data chunks. The busy flag is cleared only when a
            // chain ends.
            override fun onCharacteristicWrite(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int
            ) {
                if (mProperties?.mSendCharacteristic === characteristic) {
                    // mSendData stays non-null while writeChunkOfData has bytes left; the callback
                    // for the chunk that emptied it takes the else branch.
                    if (mProperties?.mSendData != null) {
                        writeChunkOfData()
                    } else {
                        clearGattBusyFlagAndExecuteNext()
                    }
                } else if (mProperties!!.mOTAControlCharacteristic === characteristic) {
                    // value still holds what was written: 0x00 from ACTION_START_OTA_UPDATE starts
                    // sending the image, while the 0x03 written after the last data chunk ends the
                    // install and frees the queue.
                    if (characteristic.value[0].toInt() == 0) {
                        sendOTAStatus(
                            OTA_STATUS.DOWNLOAD_FINISH,
                            mOTAImageSize
                        )
                        sendOTAStatus(
                            OTA_STATUS.INSTALL_START, 0
                        )
                        writeOTAImageChunk()
                    } else {
                        sendOTAStatus(
                            OTA_STATUS.INSTALL_FINISH,
                            0
                        )
                        clearGattBusyFlagAndExecuteNext()
                    }
                } else if (mProperties!!.mOTADataCharacteristic === characteristic) {
                    // bOTAInstalling is false only after writeOTAImageChunk wrote the final chunk,
                    // so this branch closes the sequence by writing 0x03 to the control
                    // characteristic.
                    if (mProperties!!.bOTAInstalling) {
                        sendOTAStatus(OTA_STATUS.INSTALLING, mOTASentSize)
                        writeOTAImageChunk()
                    } else {
                        Log.d("bgx_dbg", "finishOTA called.")
                        mOTAControlCharacteristic!!.value = byteArrayOf(
                            0x03
                        )
                        if (!mBluetoothGatt!!.writeCharacteristic(mOTAControlCharacteristic)) {
                            Log.e(
                                "bgx_dbg",
                                "Failed to write to OTAControlCharacteristic."
                            )
                        }
                    }
                }
            }

            // The notification descriptor write in executeNextGattIntent is this class's only
            // descriptor write, so its completion frees the queue.
            override fun onDescriptorWrite(
                gatt: BluetoothGatt,
                descriptor: BluetoothGattDescriptor,
                status: Int
            ) {
                clearGattBusyFlagAndExecuteNext()
            }
        }

        private val mScanCallback: ScanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = result.device
                val deviceName = device.name
                // Devices without a name and repeat reports of a known device are skipped.
                if (deviceName != null && !mScanResults.contains(device)) {
                    mScanResults.add(device)
                    val intent = Intent()
                    val deviceRecord: MutableMap<String, String> =
                        HashMap()
                    deviceRecord[DEVICE_NAME] = deviceName
                    val deviceAddress = device.address
                    deviceRecord[DEVICE_ADDRESS] = deviceAddress
                    // RSSI is sent as a decimal string, since the record map holds only strings.
                    deviceRecord[DEVICE_RSSI] = "" + result.rssi
                    intent.action = BGX_SCAN_DEVICE_DISCOVERED
                    intent.putExtra(DEVICE_RECORD, deviceRecord as HashMap<*, *>?)
                    sendBroadcast(intent)
                    handleActionStopScan()
                }
            }

            // The error code is dropped; listeners see only SCAN_FAIL.
            override fun onScanFailed(errorCode: Int) {
                val intent = Intent()
                intent.setAction(BGX_SCAN_MODE_CHANGE)
                intent.putExtra(SCAN_STATUS, BGX_SCAN_STATUS.SCAN_FAIL)
                sendBroadcast(intent)
            }
        }
        /**
         * True while more OTA data chunks follow; set when the OTA start is dispatched and cleared
         * by the final chunk.
         */
        var bOTAInstalling = false
        /**
         * Next unsent index into mSendData; reset with it once the last chunk is written.
         */
        private var mSendDataOffset = 0
        var mSendData: ByteArray? = null

        init {
            initGattBusyFlagAndIntentArray()
            mConnectionTimer = null
        }

        /**
         * Drops all pending operations and frees the queue; used on disconnect so nothing waits
         * for a callback from the lost link.
         */
        private fun initGattBusyFlagAndIntentArray() {
            fGattBusy = false
            mIntentArray = ArrayList()
        }

        /**
         * Does nothing if no operation is marked busy, so a stray callback cannot start a second
         * operation. The next entry is posted rather than run here, so it executes on the handler
         * thread.
         */
        internal fun clearGattBusyFlagAndExecuteNext() {
            if (fGattBusy) {
                fGattBusy = false
                var bExecute = false
                synchronized(this) { if (mIntentArray.size > 0) bExecute = true }
                if (bExecute) {
                    mHandler.post { executeNextGattIntent() }
                }
            }
        }

        /**
         * Posting after every add starts the entry at once when nothing is busy; otherwise the
         * posted call finds the flag set and the entry waits for clearGattBusyFlagAndExecuteNext.
         */
        internal fun queueGattIntent(intent: Intent) {
            synchronized(this) { mIntentArray.add(intent) }
            mHandler.post { executeNextGattIntent() }
        }

        /**
         * Starts at most one operation per call and leaves fGattBusy set; the matching GATT
         * callback clears it.
         */
        private fun executeNextGattIntent() {
            if (!fGattBusy) {
                synchronized(this) {
                    if (mIntentArray.size > 0) {
                        val intent = mIntentArray.removeAt(0)
                        fGattBusy = true
                        // requireNonNull throws if a queued intent has no action.
                        val action: String = Objects.requireNonNull(intent.action)
                        when (action) {
                            ENABLE_RECEIVE_NOTIFICATION -> {
                                if (mReceiveCharacteristic != null) {
                                    val descRx =
                                        mReceiveCharacteristic!!.getDescriptor(
                                            RECEIVED_CHARACTERISTICS_DESC_UUID
                                        )
                                    // Notifications need both the descriptor write, which reaches
                                    // the peripheral, and setCharacteristicNotification, which
                                    // routes them locally to onCharacteristicChanged.
                                    if (descRx != null) descRx.value =
                                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                    if (mBluetoothGatt != null) mBluetoothGatt!!.writeDescriptor(
                                        descRx
                                    )
                                    if (mBluetoothGatt != null) mBluetoothGatt!!.setCharacteristicNotification(
                                        mReceiveCharacteristic,
                                        true
                                    )
                                }
                            }
                            ACTION_WRITE_SERIAL_BIN_DATA -> {
                                // A new write starts at offset 0; its remaining chunks are sent
                                // one per write callback.
                                mSendData = intent.getByteArrayExtra(SEND_DATA)
                                mSendDataOffset = 0
                                writeChunkOfData()
                            }
                            ACTION_READ_BUS_MODE -> {
                                if (mBGXSSModeCharacteristic != null && mBluetoothGatt != null) mBluetoothGatt!!.readCharacteristic(
                                    mBGXSSModeCharacteristic
                                )
                            }
                            ACTION_READ_FIRMWARE_REVISION -> {
                                if (mBluetoothGatt == null || !mBluetoothGatt!!.readCharacteristic(
                                        mFirmwareRevisionCharacteristic
                                    )
                                ) {
                                    Log.d("bgx_dbg", "Read FirmwareRevisionCharacteristic failed.")
                                }
                            }
                            // Writes 0x00 to the control characteristic; its write callback starts
                            // sending image chunks, and the busy flag stays set for the whole
                            // install.
                            ACTION_START_OTA_UPDATE -> {
                                mOTAControlCharacteristic!!.value =
                                    byteArrayOf(0x00)
                                if (mBluetoothGatt != null) {
                                    if (!mBluetoothGatt!!.writeCharacteristic(
                                            mOTAControlCharacteristic
                                        )
                                    ) {
                                        Log.e(
                                            "bgx_dbg",
                                            "Failed to write to OTAControlCharacteristic."
                                        )
                                    }
                                } else {
                                    Log.e(
                                        "bgx_dbg",
                                        "Failed to write to OTAControlCharacteristic."
                                    )
                                }
                                bOTAInstalling = true
                            }
                        }
                    }
                }
            }
        }

        /**
         * Polls every 200 ms, starting after 200 ms, on the timer's own thread. BOND_NONE asks for
         * bonding again, BOND_BONDING waits, and BOND_BONDED starts service discovery and stops
         * the timer. A second call while a timer runs does nothing.
         */
        internal fun startConnectionTimer() {
            if (mConnectionTimer != null) {
                return
            }
            mConnectionTimer = Timer()
            mConnectionTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    var bHaveInterrogated = false
                    when (mBluetoothGatt!!.device.bondState) {
                        BluetoothDevice.BOND_NONE -> mBluetoothGatt!!.device.createBond()
                        BluetoothDevice.BOND_BONDED -> bHaveInterrogated = true
                        BluetoothDevice.BOND_BONDING -> {
                        }
                    }
                    if (bHaveInterrogated) {
                        if (mBluetoothGatt != null) mBluetoothGatt!!.discoverServices()
                        cancelConnectionTimer()
                    }
                }
            }, 200, 200)
        }

        /**
         * Does nothing when no timer runs; called on disconnect and once bonding completes.
         */
        internal fun cancelConnectionTimer() {
            if (mConnectionTimer != null) {
                if (mConnectionTimer != null) {
                    mConnectionTimer!!.cancel()
                }
                mConnectionTimer = null
            }
        }

        /**
         * Sends the next kSendDataSize bytes of mSendData. For 45 bytes the writes cover 0–20,
         * 20–40 and 40–45; on the last one endIndex equals the length, so mSendData becomes null
         * and the next write callback frees the queue. An empty array sends one empty write.
         */
        internal fun writeChunkOfData() {
            val startIndex = mSendDataOffset
            val data = mSendData
            val dataLength = data!!.size
            var endIndex = mSendDataOffset + kSendDataSize
            if (endIndex > dataLength) {
                endIndex = dataLength
            }
            if (mSendCharacteristic != null) {
                mSendCharacteristic!!.value = Arrays.copyOfRange(data, startIndex, endIndex)
            }
            if (dataLength > endIndex) {
                mSendDataOffset = endIndex
            } else {
                mSendDataOffset = 0
                mSendData = null
            }
            if (mBluetoothGatt != null) {
                mBluetoothGatt!!.writeCharacteristic(mSendCharacteristic)
            }
        }

        /**
         * Reads the next kChunkSize bytes and writes them to the OTA data characteristic; the
         * write callback calls it again while bOTAInstalling is true. For a 500-byte image the
         * reads give 244, 244 and 12 bytes, the 12-byte read being final. A 488-byte image ends on
         * the second read, since mOTASentSize then equals mOTAImageSize.
         */
        internal fun writeOTAImageChunk() {
            try {
                var read = 0
                val buffer = ByteArray(kChunkSize)
                read = mOTAImageFileInputStream!!.read(buffer)
                Log.d(
                    "bgx_dbg",
                    "mOTAImageFileInputStream.read(buffer) called returned $read"
                )
                // End of stream before the final chunk was detected returns without a write, so no
                // callback follows and the install sequence stops here.
                if (read == -1) {
                    Log.e(
                        "bgx_dbg",
                        ("Error: An error occurred while trying to read the OTA image " + mOTASentSize) + "bytes sent."
                    )
                    return
                }
                mOTASentSize += read
                if (read >= kChunkSize && mOTAImageSize != mOTASentSize) {
                    Log.d(
                        "bgx_dbg",
                        "Writing " + kChunkSize + " bytes of the OTA image. " + mOTASentSize + " bytes written"
                    )
                    // The whole buffer is written only when the read filled it completely.
                    mOTADataCharacteristic!!.value = buffer
                    bOTAInstalling = true
                } else {
                    Log.d(
                        "bgx_dbg",
                        "Writing the final chunk (" + read + " bytes) of the OTA image. " + mOTASentSize + " bytes written"
                    )
                    // A short last read is copied into an exact-size array so bytes left from the
                    // previous chunk are not written.
                    val endBuffer = ByteArray(read)
                    System.arraycopy(buffer, 0, endBuffer, 0, read)
                    mOTADataCharacteristic!!.value = endBuffer
                    bOTAInstalling = false
                    mOTAImageFileInputStream!!.close()
                }
                if (!mBluetoothGatt!!.writeCharacteristic(mOTADataCharacteristic)) {
                    Log.e(
                        "bgx_dbg",
                        "Failed to write to OTADataCharacteristic."
                    )
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        /**
         * OTA_INVALID carries the required version string in OTA_PROCESS_DATA; every other status
         * carries the given number.
         */
        internal fun sendOTAStatus(status: OTA_STATUS, data: Int) {
            val intent = Intent()
            intent.action = OTA_STATUS_MESSAGE
            intent.putExtra(
                OTA_PROCESS_STATUS,
                status
            )
            if (status == OTA_STATUS.OTA_INVALID) {
                intent.putExtra(
                    OTA_PROCESS_DATA,
                    NewFirmwareVersion
                )
            } else {
                intent.putExtra(OTA_PROCESS_DATA, data)
            }
            sendBroadcast(intent)
        }

        /**
         * Replacing the list forgets earlier devices, so connectDevice only finds ones seen in
         * this scan.
         */
        internal fun scanStart() {
            mScanResults = ArrayList()
            mLEScanner?.startScan(filters, settings, mScanCallback)
            Log.i("DM555_APP", "BLE-scanStart : IntentArray - " + mIntentArray.size)
        }

        internal fun scanStop() {
            mLEScanner?.stopScan(mScanCallback)
            Log.i("DM555_APP", "BLE-scanStop : IntentArray - " + mIntentArray.size)
        }

        /**
         * device is reset to null after each mismatch, so it stays null when no scanned address
         * matches. A connect starts only while the state is disconnected; an existing client is
         * reused with connect(), otherwise connectGatt with autoConnect false opens one.
         */
        internal fun connectDevice(deviceAddress: String) {
            var device: BluetoothDevice? = null
            for (i in mScanResults.indices) {
                device = mScanResults[i]
                if (device.address.compareTo(deviceAddress) == 0) {
                    break
                }
                device = null
            }
            if (device != null && mDeviceConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                if (mBluetoothGatt == null) {
                    mBluetoothGatt = device.connectGatt(
                        applicationContext,
                        false,
                        mGattCallback
                    )
                } else {
                    mBluetoothGatt!!.connect()
                }
            }
        }

        /**
         * Acts only while connected. It clears the stored client and the queue here;
         * onConnectionStateChange later closes the gatt and broadcasts DISCONNECTED.
         */
        internal fun disconnectDevice() {
            if (mDeviceConnectionState == BluetoothProfile.STATE_CONNECTED) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt!!.disconnect()
                }
                mBluetoothGatt = null
                initGattBusyFlagAndIntentArray()
            }
        }
    }

    /**
     * Action names, extra keys and UUIDs shared by the service and its callers, plus the
     * process-wide state.
     */
    companion object {
        const val BGX_CONNECTION_STATUS_CHANGE = "com.silabs.bgx.intent.connection-status-change"
        const val CONNECT_STATUS = "bgx connection status"
        const val DEVICE = "device"
        const val BGX_SCAN_MODE_CHANGE = "com.silabs.bgx.intent.scan-mode-change"
        const val SCAN_STATUS = "scan status"
        const val BGX_SCAN_DEVICE_DISCOVERED = "com.silabs.bgx.intent.scan-device-discovered"
        const val OTA_STATUS_MESSAGE = "com.silabs.bgx.ota.status"
        const val OTA_PROCESS_STATUS = "ota process status"
        const val OTA_PROCESS_DATA = "ota process status data"
        const val DEVICE_RECORD = "device record"
        private const val DEVICE_NAME = "device name"
        const val DEVICE_ADDRESS = "device address"
        private const val DEVICE_RSSI = "device rssi"
        private const val ACTION_START_SCAN = "com.silabs.bgx.action.StartScan"
        private const val ACTION_STOP_SCAN = "com.silabs.bgx.action.StopScan"
        private const val ACTION_BGX_CONNECT = "com.silabs.bgx.action.Connect"
        private const val ACTION_BGX_DISCONNECT = "com.silabs.bgx.action.Disconnect"
        private const val ENABLE_RECEIVE_NOTIFICATION = "com.silabs.bgx.tx.notification.setup"
        private const val ACTION_START_OTA_UPDATE = "com.silabs.bgx.start_firmware_update"
        private const val ACTION_READ_FIRMWARE_REVISION = "com.silabs.bgx.read_firmware_revision"
        private const val ACTION_WRITE_SERIAL_BIN_DATA = "com.silabs.bgx.action.WriteSerialBinData"
        private const val ACTION_READ_BUS_MODE = "com.silabs.bgx.action.ReadBusMode"
        const val RECEIVE_DATA = "received data"
        const val BGX_DATA_RECEIVED = "com.silabs.bgx.intent.data-received"
        private const val SEND_DATA = "send data"
        /**
         * Descriptor that receives ENABLE_NOTIFICATION_VALUE to turn on receive notifications.
         */
        private val RECEIVED_CHARACTERISTICS_DESC_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        internal val BGXSS_UUID = UUID.fromString("331a36f5-2459-45ea-9d95-6142f0c4b307")
        internal val SEND_CHARACTERISTIC_UUID =
            UUID.fromString("a9da6040-0823-4995-94ec-9ce41ca28833")
        internal val RECEIVE_CHARACTERISTIC_UUID =
            UUID.fromString("a73e9a10-628f-4494-a099-12efaf72258f")
        internal val BGXSS_MODE_CHARACTERISTIC_UUID =
            UUID.fromString("75a9f022-af03-4e41-b4bc-9de90a47d50b")
        internal val DEVICE_INFO_SERVICE_UUID =
            UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")
        internal val FIRMWARE_REVISION_CHARACTERISTIC_UUID =
            UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")
        /**
         * Bytes per serial write in writeChunkOfData.
         */
        private const val kSendDataSize = 20
        internal val OTA_SERVICE_UUID =
            UUID.fromString("169b52a0-b7fd-40da-998c-dd9238327e55")
        internal val OTA_CONTROL_CHARACTERISTIC_UUID =
            UUID.fromString("902ee692-6ef9-48a8-a430-5212eeb3e5a2")
        internal val OTA_DATA_CHARACTERISTIC_UUID =
            UUID.fromString("503a5d70-b443-466e-9aeb-c342802b184e")
        /**
         * The one Properties instance for the process, created by the first onCreate.
         */
        internal var mProperties: Properties? = null
        private const val DMS_VERSIONS_URL_P = "https://xpress-api.zentri.com/platforms/bgx13p_v2/products/bgx13/versions"
        private const val DMS_VERSIONS_URL_S = "https://xpress-api.zentri.com/platforms/bgx13s_v2/products/bgx13/versions"
        /**
         * Required firmware version set by startActionBGXConnect; compared with the device
         * revision after service discovery and used as the download name.
         */
        var NewFirmwareVersion: String? = null

        /**
         * Takes a MainActivity, unlike the other starters, which accept any Context.
         */
        fun startActionStartScan(context: MainActivity) {
            val intent = Intent(context, BLE5Service::class.java)
            intent.setAction(ACTION_START_SCAN)
            context.startService(intent)
            Log.i("DM555_APP", "BLE-startActionStartScan")
        }

        fun startActionStopScan(context: Context) {
            val intent = Intent(context, BLE5Service::class.java)
            intent.setAction(ACTION_STOP_SCAN)
            context.startService(intent)
            Log.i("DM555_APP", "BLE-startActionStopScan")
        }

        /**
         * NewFirmwareVersion is set before the connect intent goes out, so it is in place when the
         * revision read completes; null disables the OTA check.
         */
        fun startActionBGXConnect(context: Context, deviceAddress: String, newFirmwareVer: String?) {
            NewFirmwareVersion = newFirmwareVer
            val intent = Intent(context, BLE5Service::class.java)
            intent.setAction(ACTION_BGX_CONNECT)
            intent.putExtra(DEVICE_ADDRESS, deviceAddress)
            context.startService(intent)
        }

        fun startActionBGXDisConnect(context: Context) {
            val intent = Intent(context, BLE5Service::class.java)
            intent.setAction(ACTION_BGX_DISCONNECT)
            context.startService(intent)
        }

        /**
         * The data travels under SEND_DATA and is split into kSendDataSize writes once its queued
         * turn comes.
         */
        fun startActionBGXSendData(context: Context, data: ByteArray) {
            val intent = Intent(ACTION_WRITE_SERIAL_BIN_DATA)
            intent.putExtra(SEND_DATA, data)
            intent.setClass(context, BLE5Service::class.java)
            context.startService(intent)
        }

        /**
         * Queues a read of the mode characteristic; onCharacteristicRead does not broadcast the
         * result.
         */
        fun startActionBGXSerialMode(context: Context) {
            val intent = Intent(context, BLE5Service::class.java)
            intent.setAction(ACTION_READ_BUS_MODE)
            context.startService(intent)
        }
    }
}

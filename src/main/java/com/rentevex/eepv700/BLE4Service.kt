/*
 * A bound Android service that finds BLE peripherals advertising one service UUID, opens a GATT
 * link, enables indications on one characteristic and rebroadcasts each received value to the app.
 * With no GATT, connect() starts scan(true); the scan callback fills the shared deviceList and,
 * after maxScanNum results, broadcasts either a single find (setting mBtDevice) or a device list.
 * connectGatt() opens the link to mBtDevice, and state changes lead to service discovery, then to
 * a chain of descriptor writes driven by onDescriptorWrite(). sendData() writes to the same
 * characteristic, and disConnect() sends KEYCODE_DISCONNECT before a delayed disconnect whose
 * callback closes and clears the GATT.
 */
package com.rentevex.eepv700

import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.ParcelUuid
import android.util.Log
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.Vector

class BLE4Service : Service() {

    companion object {
        const val ACTION_DEVICE_CONNECT = "ACTION_DEVICE_CONNECT"
        const val ACTION_GATT_CONNECT = "ACTION_GATT_CONNECT"
        const val ACTION_GATT_DISCONNECT = "ACTION_GATT_DISCONNECT"
        const val ACTION_DEVICE_IDENTIFY = "ACTION_DEVICE_IDENTIFY_START"
        const val ACTION_GATT_ERROR = "ACTION_GATT_ERROR"
        const val ACTION_GATT_FIND_DEVICE = "ACTION_FIND_DEVICE"
        const val ACTION_NOT_FOUND_DEVICE = "NOT_FOUND_DEVICE"
        const val ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE"
        const val ACTION_DEVICE_LIST = "ACTION_DEVICE_LIST"
        const val CHARACTERISTIC_DATA = "CHARACTERISTIC_DATA"

        /**
         * Shared through the companion, so other classes in the module can read the scan results;
         * scan(true) clears it, and contains() skips duplicates by DeviceInfo equality.
         */
        internal var deviceList = arrayListOf<DeviceInfo>()
    }

    private val SERVICE_UUID_STR = "0bd51666-e7cb-469b-8e4d-2742f1ba77cc"

    private val SERVICE_UUID = UUID.fromString(SERVICE_UUID_STR)
    private val CHARACTERISTICS_UUID = UUID.fromString("e7add780-b042-4876-aae1-112855353cc1")

    var mBtDevice: BluetoothDevice? = null
    private var mCharacteristic: BluetoothGattCharacteristic? = null
    private var mBluetoothGatt: BluetoothGatt? = null

    /**
     * Set from the result of mBluetoothGatt.connect() in connect() and cleared by disConnect();
     * the scan timeout reads it to decide whether to report NOT_FOUND_DEVICE.
     */
    var bConnected = false

    private val mScanHandler = Handler()

    private var bScanning = false
    /**
     * True once a device list has been broadcast, which stops the scan timeout from also sending
     * NOT_FOUND_DEVICE; disConnect(true) leaves it set.
     */
    private var bFoundMultiDevice = false

    private var scanCount = 0
    /**
     * With 1, the first scan result ends the scan: scanCount goes 0 to 1, matches, and the list
     * then holds that one device.
     */
    private val maxScanNum = 1

    private var mDescriptors: List<BluetoothGattDescriptor>? = null
    /**
     * Walks the characteristic's descriptors one at a time, because Android GATT runs only one
     * outstanding write per connection.
     */
    private var iterDescriptor: Iterator<BluetoothGattDescriptor>? = null

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    // Device data and link events go to this app's own receivers only.
    override fun sendBroadcast(intent: Intent) = super.sendBroadcast(intent.setPackage(packageName))

    private val binder = LocalBinder()

    inner class LocalBinder : Binder() {
        internal fun get4Service(): BLE4Service {
            return this@BLE4Service
        }
    }

    private val mGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                // The discovery result arrives in onServicesDiscovered().
                BluetoothProfile.STATE_CONNECTED -> mBluetoothGatt!!.discoverServices()
                BluetoothProfile.STATE_DISCONNECTED -> {
                    val intent = Intent(ACTION_GATT_DISCONNECT)
                    this@BLE4Service.sendBroadcast(intent)
                    // Clearing the GATT here makes the next connect() start a new scan instead of
                    // reusing the old link.
                    close()
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) { // when services discovered
                mCharacteristic = gatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTICS_UUID) // get Characteristic UUID from designated Service UUID
                // This only enables local delivery of changes; the peripheral also needs the
                // descriptor writes that follow.
                gatt.setCharacteristicNotification(mCharacteristic, true) // setCharacteristicNotification(Characteristic, TRUE) = Enable notify() for 機器からの通知の受信許可
                mDescriptors = mCharacteristic!!.descriptors.toList() // Characteristic内のDescriptor一覧をthis.mdescriptorsへセット
                iterDescriptor = mDescriptors!!.iterator()
                writeNextDescriptor()

                // Sent as soon as the first descriptor write is queued, before the chain of writes
                // has finished.
                val intent = Intent(ACTION_GATT_CONNECT)
                this@BLE4Service.sendBroadcast(intent)
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Each completed write starts the next one, whatever its status, until the iterator is
            // exhausted.
            writeNextDescriptor()
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            val intent = Intent(ACTION_DATA_AVAILABLE)
            // The raw characteristic bytes travel to receivers under CHARACTERISTIC_DATA.
            intent.putExtra(CHARACTERISTIC_DATA, characteristic.value)
            this@BLE4Service.sendBroadcast(intent)
        }
    }

    private val mLeScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)

            val info = DeviceInfo(result.device, result.rssi)
            if (!deviceList.contains(info)) { deviceList.add(info) }

            scanCount++
            if (scanCount == maxScanNum) {
                val action: String
                // Exactly one distinct device selects it for connection; more than one is handed
                // to receivers as a list to choose from.
                if (deviceList.size == 1) {
                    this@BLE4Service.mBtDevice = result.device
                    bFoundMultiDevice = false
                    action = ACTION_GATT_FIND_DEVICE
                } else { // more than one devices scanned
                    bFoundMultiDevice = true
                    action = ACTION_DEVICE_LIST
                }

                val intent = Intent(action)
                this@BLE4Service.sendBroadcast(intent)

                scanCount = 0
                // Stopping here clears bScanning, so the pending timeout task returns without
                // reporting NOT_FOUND_DEVICE.
                scan(false)
            }
        }
    }

    override fun onTaskRemoved(intent: Intent) {
        Log.i("[BLEService]", "Call onTaskRemoved()")
        disConnect(false)
        // The 500 ms delay gives the disconnect key write and the 100 ms delayed disconnect time
        // to run before the base handler is called.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                super@BLE4Service.onTaskRemoved(intent)
            }
        }, 500)
    }

    /*BLE function interface*/
    fun scan(start: Boolean) {
        val bluetoothLeScanner: BluetoothLeScanner? = BLE4Connection.mBtAdapter?.bluetoothLeScanner
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()

        val filters = Vector<ScanFilter>()  // scan filter list
        // Only advertisers of SERVICE_UUID_STR reach mLeScanCallback.
        filters.add(ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(SERVICE_UUID_STR)).build())

        if (BLE4Connection.mBtAdapter == null) { // Device doesn't support Bluetooth
            return
        }

        if (start) { // scan request
            // If the scan is still running when the period ends, it is stopped, and
            // NOT_FOUND_DEVICE is sent unless a link exists or a list was already broadcast.
            mScanHandler.postDelayed({
                if (!bScanning) return@postDelayed

                bluetoothLeScanner?.stopScan(mLeScanCallback)
                if (!bConnected && !bFoundMultiDevice) {
                    val intent = Intent(ACTION_NOT_FOUND_DEVICE)
                    this@BLE4Service.sendBroadcast(intent)
                }
            }, BLEConnection.SCAN_PERIOD) // stop a still running scan after 3000 ms

            bluetoothLeScanner?.startScan(filters, settings, mLeScanCallback)
            // Cleared after startScan so each scan builds its list from scratch.
            deviceList.clear()
            bScanning = true
        } else { // scan cancellation request
            bluetoothLeScanner?.stopScan(mLeScanCallback)
            bScanning = false
        }
    }


    internal fun connectGatt() {
        if (mBtDevice != null) {
            mBluetoothGatt = mBtDevice!!.connectGatt(this, false, mGattCallback)
        }
    }

    internal fun connect() {
        if (mBluetoothGatt == null) {
            scan(true)
            return
        } else {
            // Reuses the existing GATT object, and bConnected records whether the reconnect
            // request was accepted.
            bConnected = mBluetoothGatt!!.connect()
            bFoundMultiDevice = false
            mBluetoothGatt!!.discoverServices()
        }
    }

    internal fun stopBLEScan() {
        BLE4Connection.mBtAdapter?.bluetoothLeScanner?.stopScan(mLeScanCallback)
    }

    internal fun disConnect(bIdentify: Boolean) {
        // The key goes out first; the 100 ms delay on disconnect lets that queued write reach the
        // peer.
        sendData(KEYCODE_DISCONNECT)
        if (mBluetoothGatt != null) {
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    // The peer may have dropped the link first, and close() cleared the GATT.
                    mBluetoothGatt?.disconnect()
                }
            }, 100)
        }
        bConnected = false
        // An identify-time disconnect keeps bFoundMultiDevice, so the following scan timeout still
        // does not report NOT_FOUND_DEVICE.
        if (!bIdentify)
            bFoundMultiDevice = false
    }

    internal fun close() {
        mBluetoothGatt?.close()
        mBluetoothGatt = null
    }

    internal fun sendData(data: ByteArray): Boolean {
        if (mBluetoothGatt != null && mCharacteristic != null) {
            // The write is only queued if the value was stored on the characteristic; otherwise
            // the method returns false.
            if (mCharacteristic!!.setValue(data)) {
                return mBluetoothGatt!!.writeCharacteristic(mCharacteristic) // return if data was enqueued
            }
        }
        return false
    }

    // writes one descriptor per call; the next one follows from onDescriptorWrite()
    internal fun writeNextDescriptor() {
        var descriptor: BluetoothGattDescriptor?
        if (iterDescriptor!!.hasNext()) {
            descriptor = iterDescriptor!!.next()
            if (descriptor.characteristic == mCharacteristic) {
                // ENABLE_INDICATION_VALUE asks the peripheral to send indications, which arrive in
                // onCharacteristicChanged().
                descriptor.value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                mBluetoothGatt!!.writeDescriptor(descriptor)
            }
        }

    }
}

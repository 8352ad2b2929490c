/*
 * Keeps one BLE connection object for the app and routes its events to the UI and to DataProtocol.
 * init must run first, because it sets the lateinit activity and connection type and creates the
 * connection: an emulator connection on emulators, otherwise BLE4 or BLE5 by type. connect starts
 * an attempt and turns on continuous scanning. While that is on, each not-found callback swaps to
 * the other BLE type, saves the choice and tries again. disConnect ends either the link or the
 * retry loop, and send transmits only while bConnected is true.
 */
package com.rentevex.eepv700

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.widget.ImageView
import com.rentevex.eepv700.LayoutManager.ObjectID

import java.util.Timer
import java.util.TimerTask

object DataProvider {
    /**
     * Both lateinit fields are set only by init, so the listener, connect or send used before init
     * throw UninitializedPropertyAccessException.
     */
    private lateinit var connectionType: ConnectionType
    private lateinit var mainActivity: MainActivity
    private var mBLEConn: BLEConnection?=null
    /**
     * Device-name substring check; when true, init builds BLEConnectionEmulator whatever type it
     * was given.
     */
    private val bEmulator = Build.DEVICE.contains("generic") || Build.DEVICE.contains("emu64x") || Build.DEVICE.contains("emu64a")
    private val connectionListener = object: BLEConnection.ConnectionListener{
        override fun onFoundBLE() {

        }

        override fun onDataRecived(data: ByteArray) {
            // Received bytes go to DataProtocol unchanged; this object does no parsing.
            DataProtocol.putData(data)
        }

        override fun onConnected() {
            // The view work is posted to the UI thread; BLE4 shows the eepv700 image and BLE5 the
            // eedf700 image.
            mainActivity.runOnUiThread {
                (mainActivity.getView(ObjectID.DEVICE_IMG) as ImageView).setImageResource(if(connectionType == ConnectionType.BLE4) R.drawable.eepv700_device_img else R.drawable.eedf700_device_img)
                mainActivity.setConnectedStatus(true)
            }
        }

        override fun onDisconnected() {
            mainActivity.setConnectedStatus(false)
        }

        // Switches to the other BLE type and retries the scan.
        override fun onNotFoundBLE() {
            // connect sets this flag and disConnect clears it while unconnected, so a user stop
            // ends the BLE4/BLE5 alternation.
            if(!bContinuousScanBLE) return
            connectionType = if(connectionType == ConnectionType.BLE4) ConnectionType.BLE5 else ConnectionType.BLE4
            // The stored number is the enum value (BLE5 = 0, BLE4 = 1), so the next start uses the
            // type that was tried last.
            Settings.pref.edit().putInt(SettingsView.BLE_CONNECTION_TYPE, connectionType.value).apply()

            (mainActivity.getView(ObjectID.BLUR_DEVICE_IMG) as ImageView).setImageDrawable(if(connectionType == ConnectionType.BLE4) blur_eepv700_image else blur_eedf700_image)
            // The old connection stops scanning and drops GATT before it is replaced, so two
            // connections never scan at once.
            mBLEConn?.stopBLEScan()
            mBLEConn?.disConnectGATT()
            // The new connection gets this same listener, so its failures come back here and keep
            // the loop going.
            mBLEConn = if(connectionType == ConnectionType.BLE4) BLE4Connection(mainActivity, this)
            else BLE5Connection(mainActivity, this)
            mBLEConn?.connectGATT()
            // Re-arms the flag and schedules the next connect 300 ms later, so the types go BLE4,
            // BLE5, BLE4 until one is found or scanning is stopped.
            connect()
        }

        override fun onFindingBLE() {

        }

    }

    fun init(mainActivity: MainActivity, type: ConnectionType) {
        DataProvider.mainActivity = mainActivity
        connectionType = type
        // The permission request is asynchronous; init does not wait, and the answer returns to
        // MainActivity under BT_PERMISSION.
        if(ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
                || ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED
            || ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_DENIED
            || ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED){
            ActivityCompat.requestPermissions(mainActivity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT), MainActivity.BT_PERMISSION)
        }

        // Releasing the earlier connection lets init be called again without leaving a second GATT
        // client open.
        mBLEConn?.disConnectGATT()
        mBLEConn = if(bEmulator) BLEConnectionEmulator(mainActivity, connectionListener)
        else if(type == ConnectionType.BLE4) BLE4Connection(mainActivity, connectionListener)
        else BLE5Connection(mainActivity, connectionListener)
        mBLEConn!!.connectGATT()
    }

    /**
     * After this, bConnected reads false and the send and connect calls do nothing until init runs
     * again.
     */
    fun finalize(){
        mBLEConn?.disConnectGATT()
        mBLEConn = null
    }

    fun disConnect(){
        if(bConnected) mBLEConn?.disConnect()
        else {
            bContinuousScanBLE = false
            mBLEConn?.stopBLEScan()
        }
    }



    private var bContinuousScanBLE = false
    /**
     * Cached blurred images of both devices, null until the first connect builds them.
     */
    private var blur_eepv700_image: Drawable? = null
    private var blur_eedf700_image: Drawable? = null

    fun connect(){
        // Builds the blurred images of both devices once, then restores the current image.
        if (blur_eepv700_image == null) {
            // The current drawable is kept so that DEVICE_IMG can be restored after both images
            // have been blurred.
            var drawable = (mainActivity.getView(ObjectID.DEVICE_IMG) as ImageView).drawable
            (mainActivity.getView(ObjectID.DEVICE_IMG) as ImageView).setImageResource(R.drawable.eepv700_device_img)
            // blurImage reads DEVICE_IMG and writes BLUR_DEVICE_IMG, so each device image must be
            // set before its blur is read back.
            mainActivity.blurImage(ObjectID.DEVICE_IMG, ObjectID.BLUR_DEVICE_IMG, 600.0, 0)
            blur_eepv700_image = (mainActivity.getView(ObjectID.BLUR_DEVICE_IMG) as ImageView).drawable!!
            (mainActivity.getView(ObjectID.DEVICE_IMG) as ImageView).setImageResource(R.drawable.eedf700_device_img)
            mainActivity.blurImage(ObjectID.DEVICE_IMG, ObjectID.BLUR_DEVICE_IMG, 600.0, 0)
            blur_eedf700_image = (mainActivity.getView(ObjectID.BLUR_DEVICE_IMG) as ImageView).drawable!!
            (mainActivity.getView(ObjectID.DEVICE_IMG) as ImageView).setImageDrawable(drawable)
        }

        // The flag is set before the attempt so that a not-found result from it leads to the type
        // swap.
        bContinuousScanBLE = true
        mBLEConn?.stopBLEScan()
        // The scan is stopped first, and connect runs 300 ms later on a Timer thread, not the UI
        // thread; the Timer ends its thread after that.
        val timer = Timer()
        timer.schedule(object: TimerTask(){
            override fun run() {
                mBLEConn?.connect()
                timer.cancel()
            }
        }, 300)
    }

    fun send(data: ByteArray){
        if(bConnected){
            // Nothing is sent when not connected. When connected, the same packet is sent twice,
            // at 100 ms and at 500 ms, by one Timer that ends its thread after the second.
            DataProtocol.bGetData = true
            val timer = Timer()
            timer.schedule(object: TimerTask(){
                override fun run() {
                    mBLEConn?.sendData(data)
                }}, 100)
            timer.schedule(object: TimerTask(){
                override fun run() {
                    mBLEConn?.sendData(data)
                    timer.cancel()
                }}, 500)
        }
    }

    /**
     * False when there is no connection object, before init or after finalize.
     */
    val bConnected: Boolean get() = mBLEConn?.bConnected?:false

    enum class ConnectionType(val value: Int) {
        BLE5(0),
        BLE4(1)
    }
}

package com.rentevex.eepv700

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.rentevex.eepv700.meter.StandInMeter
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBluetoothGatt

/**
 * The Android host's Bluetooth side under Robolectric: the phone has BLE and it is on, services are
 * created, bound and handed their start intents, and the radio carries the stand-in meter's
 * advertisements, GATT traffic and notifications through Robolectric's Bluetooth shadows.
 * Create it before Host.startMain (BLE4Connection binds its service while MainActivity starts).
 */
class BluetoothHost(private val meter: StandInMeter?, bluetoothOn: Boolean = true) {
    /** The GATT table the meter offers on the next connection. */
    var gattTable = meter?.services.orEmpty()
    /** A write the meter drops the link on, leaving it unanswered; the drop reaches the app on the next turn of its looper. */
    var dropWhen: (ByteArray) -> Boolean = { false }
    /** Every GATT client the app opened, in order. */
    val gatts = ArrayList<BluetoothGatt>()
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val services = HashMap<String, ServiceController<out Service>>()
    private var gatt: BluetoothGatt? = null
    private var appCallback: BluetoothGattCallback? = null
    private var lastTick = 0L
    /** The actions of the intents the app started services with, in order. */
    val started = ArrayList<String?>()

    init {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(bluetoothOn)
        val ble4 = service(BLE4Service::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BLE4Service::class.java), ble4.get().onBind(Intent(app, BLE4Service::class.java)))
        if (meter != null) {
            val device = adapter.getRemoteDevice(meter.address)
            shadowOf(device).setName(meter.model.deviceName)
            shadowOf(device).setCreatedBond(true)
            shadowOf(device).setGattConnectionInterceptor { connected(it) }
        }
    }

    private fun service(cls: Class<out Service>) =
        services.getOrPut(cls.name) { Robolectric.buildService(cls).create() }

    /** Lets time pass (real and looper time together) while the host does its part. */
    fun run(millis: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end && !until()) {
            Thread.sleep(10)
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                started.add(intent.action)
                service(Class.forName(intent.component!!.className) as Class<out Service>).withIntent(intent).startCommand(0, 1)
            }
            radio()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    /** Delivers the meter's advertisement to every running scan whose filters it matches. */
    private fun radio() {
        val m = meter ?: return
        val result = ScanResult(adapter.getRemoteDevice(m.address), ScanRecord.parseFromBytes(m.advertisement()), -50, System.nanoTime())
        for (scan in shadowOf(adapter.bluetoothLeScanner).activeScans) {
            if (scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) })
                scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
        val now = System.currentTimeMillis()
        if (gatt != null && now - lastTick >= 100) {
            lastTick = now
            m.tick { characteristic -> appCallback?.onCharacteristicChanged(gatt!!, characteristic) }
        }
    }

    /** The app opened a GATT connection to the meter: offer its services, relay its traffic, accept. */
    private fun connected(newGatt: BluetoothGatt) {
        val m = meter!!
        val shadow: ShadowBluetoothGatt = shadowOf(newGatt)
        gattTable.forEach { s ->
            shadow.addDiscoverableService(s)
            s.characteristics.forEach { shadow.allowCharacteristicNotification(it) }
        }
        val app = shadow.gattCallback
        appCallback = app
        shadow.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) m.onDisconnected()
                app.onConnectionStateChange(g, status, newState)
            }
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                m.onDescriptorWrite(d)
                app.onDescriptorWrite(g, d, status)
            }
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                m.onCharacteristicWrite(c)
                if (dropWhen(c.value)) Handler(Looper.getMainLooper()).post { shadow.notifyDisconnection(m.address) }
                else app.onCharacteristicWrite(g, c, status)
            }
            @Deprecated("") override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
                app.onCharacteristicRead(g, c, status)
        }
        gatt = newGatt
        gatts += newGatt
        Handler(Looper.getMainLooper()).post { shadow.notifyConnection(m.address) }
    }
}

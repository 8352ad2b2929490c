// Stand-in for the pressure meter at the far end of the Bluetooth link (the device itself cannot be
// had here). It plays the GATT peer: it advertises its service UUID and name, offers the GATT table
// of either model (the BLE4 meter's own service, or the BGX serial module's services), takes the key
// codes the app writes (unit, vacuum, button sound) and changes its state by them, and, once the app
// has subscribed, sends its reading as 7-byte meter frames (start, state, unit, three 7-bit value
// groups, checksum). Whatever carries its radio and GATT traffic calls the members below.
package com.rentevex.eepv700.meter

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

class StandInMeter(val model: Model, val address: String, private val startByte: Byte = 0x89.toByte()) {

    /** The BLE4 meter has one service of its own; the BGX model talks through a serial module. */
    enum class Model(val deviceName: String) { BLE4("EEPV700"), BGX("EEDF700") }

    /** Carries the meter's notifications to the connected app. */
    fun interface Link { fun notify(characteristic: BluetoothGattCharacteristic) }

    // Reading and settings, changed by the key codes the app writes.
    @Volatile var counts = 0            // value without its decimal point, e.g. 1234
    @Volatile var decimals = 1          // 0..3 digits after the point
    @Volatile var unit: Int = 0x01      // unit bits: psi 0x01, inHg 0x02, ..., mBar 0x60
    @Volatile var vacuum = false
    @Volatile var buttonSound = false
    @Volatile var overflow = false
    /** Every complete key code received, in order. */
    val keys: MutableList<ByteArray> = java.util.Collections.synchronizedList(ArrayList())

    private val keyBuffer = ArrayList<Byte>()
    @Volatile private var subscribed = false

    private val dataCharacteristic: BluetoothGattCharacteristic
    private val writeCharacteristic: BluetoothGattCharacteristic
    val services: List<BluetoothGattService>

    init {
        if (model == Model.BLE4) {
            val data = characteristic(BLE4_DATA, PROPERTY_WRITE or PROPERTY_NOTIFY or PROPERTY_INDICATE, cccd = true)
            services = listOf(service(BLE4_SERVICE, data))
            dataCharacteristic = data
            writeCharacteristic = data
        } else {
            val revision = characteristic(FIRMWARE_REVISION, PROPERTY_READ)
            revision.setValue(FIRMWARE)
            val rx = characteristic(BGX_RX, PROPERTY_NOTIFY or PROPERTY_INDICATE, cccd = true)
            val tx = characteristic(BGX_TX, PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE)
            val mode = characteristic(BGX_MODE, PROPERTY_READ or PROPERTY_WRITE or PROPERTY_INDICATE, cccd = true)
            mode.setValue(byteArrayOf(BGX_STREAM_MODE))
            services = listOf(
                service(DEVICE_INFO, revision),
                service(BGX_SERIAL, rx, tx, mode),
                service(BGX_OTA, characteristic(BGX_OTA_CONTROL, PROPERTY_WRITE), characteristic(BGX_OTA_DATA, PROPERTY_WRITE_NO_RESPONSE)))
            dataCharacteristic = rx
            writeCharacteristic = tx
        }
    }

    /** Advertising data: flags, the complete list of 128-bit service UUIDs and the complete local name. */
    fun advertisement(): ByteArray {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(advertisedService().leastSignificantBits).putLong(advertisedService().mostSignificantBits).array()
        val name = model.deviceName.toByteArray()
        return byteArrayOf(2, 0x01, 0x06) + byteArrayOf(17, 0x07) + uuid + byteArrayOf((name.size + 1).toByte(), 0x09) + name
    }

    private fun advertisedService(): UUID = if (model == Model.BLE4) BLE4_SERVICE else BGX_SERIAL

    /** The app wrote a descriptor: a notify or indicate value on the data characteristic's CCCD subscribes it. */
    fun onDescriptorWrite(descriptor: BluetoothGattDescriptor) {
        if (descriptor.uuid == CCCD && descriptor.characteristic === dataCharacteristic) {
            val v = descriptor.value ?: return
            subscribed = v.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ||
                v.contentEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
        }
    }

    /** The app wrote bytes to the meter; they form a byte stream of 4-byte key codes. */
    @Synchronized
    fun onCharacteristicWrite(characteristic: BluetoothGattCharacteristic) {
        if (characteristic !== writeCharacteristic) return
        for (b in characteristic.value ?: return) {
            if (keyBuffer.isEmpty() && b != KEY_SET && b != KEY_ACTION) continue
            keyBuffer.add(b)
            if (keyBuffer.size == 4) {
                key(keyBuffer.toByteArray())
                keyBuffer.clear()
            }
        }
    }

    private fun key(code: ByteArray) {
        keys.add(code)
        val arg = code[3].toInt() and 0xFF
        if (code[0] == KEY_SET) when (code[2].toInt()) {
            0x02 -> unit = arg
            0x03 -> buttonSound = arg != 0
            0x04 -> vacuum = arg != 0
        } else if (code[0] == KEY_ACTION && code[2].toInt() == 0x04 && arg == 0x03) {
            counts = 0                      // clear
        }
    }

    fun onDisconnected() { subscribed = false }

    /** One measurement period: while subscribed, sends the current reading as one frame. */
    fun tick(link: Link) {
        if (!subscribed) return
        synchronized(dataCharacteristic) {
            dataCharacteristic.setValue(frame())
            link.notify(dataCharacteristic)
        }
    }

    /** The current reading as a meter frame. */
    fun frame(): ByteArray {
        var state = if (vacuum) 0x01 else 0
        state = state or when (decimals) { 1 -> 0x08; 2 -> 0x10; 3 -> 0x20; else -> 0 }
        if (overflow) state = state or 0x40
        val f = byteArrayOf(startByte, state.toByte(), unit.toByte(),
            (counts and 0x7F).toByte(), ((counts shr 7) and 0x7F).toByte(), ((counts shr 14) and 0x7F).toByte(), 0)
        f[6] = (f.take(6).sumOf { it.toInt() } and 0x7F).toByte()
        return f
    }

    private fun characteristic(uuid: UUID, properties: Int, cccd: Boolean = false): BluetoothGattCharacteristic {
        val c = BluetoothGattCharacteristic(uuid, properties,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
        if (cccd) c.addDescriptor(BluetoothGattDescriptor(CCCD,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        return c
    }

    private fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
        BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { characteristics.forEach { addCharacteristic(it) } }

    companion object {
        private const val KEY_SET = 0x90.toByte()
        private const val KEY_ACTION = 0x86.toByte()
        private const val BGX_STREAM_MODE: Byte = 0x01
        private const val FIRMWARE = "1.2.2045.0-1531"
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        val BLE4_SERVICE: UUID = UUID.fromString("0bd51666-e7cb-469b-8e4d-2742f1ba77cc")
        val BLE4_DATA: UUID = UUID.fromString("e7add780-b042-4876-aae1-112855353cc1")
        val DEVICE_INFO: UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")
        val FIRMWARE_REVISION: UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")
        val BGX_SERIAL: UUID = UUID.fromString("331a36f5-2459-45ea-9d95-6142f0c4b307")
        val BGX_RX: UUID = UUID.fromString("a73e9a10-628f-4494-a099-12efaf72258f")
        val BGX_TX: UUID = UUID.fromString("a9da6040-0823-4995-94ec-9ce41ca28833")
        val BGX_MODE: UUID = UUID.fromString("75a9f022-af03-4e41-b4bc-9de90a47d50b")
        val BGX_OTA: UUID = UUID.fromString("169b52a0-b7fd-40da-998c-dd9238327e55")
        val BGX_OTA_CONTROL: UUID = UUID.fromString("902ee692-6ef9-48a8-a430-5212eeb3e5a2")
        val BGX_OTA_DATA: UUID = UUID.fromString("503a5d70-b443-466e-9aeb-c342802b184e")
    }
}

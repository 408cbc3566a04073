// Stands for a Bluetooth LE peripheral near the phone, through Robolectric's Bluetooth shadows: it advertises its name, accepts the app's GATT connection and sends notifications.
package devices

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * One peripheral at [address]. While it is on and not connected it advertises every half second to
 * the app's LE scans. A connection that the app opens with connectGatt is answered like a real
 * stack: every callback arrives later on the main thread, never inside the call that caused it.
 * An attempt made while it is off waits: it connects once the peripheral is on again, or fails
 * with status 133 after [ATTEMPT_TIMEOUT] ms.
 * A subclass gives the services, answers the app's writes ([onWrite]) and sends with [notify]
 * (notifications or indications, as the characteristic offers).
 */
abstract class Peripheral(val address: String) {
    protected abstract val name: String
    protected abstract fun services(): List<BluetoothGattService>
    protected open fun onWrite(characteristic: BluetoothGattCharacteristic, value: ByteArray) {}
    protected open fun onConnected() {}
    protected open fun onDisconnected() {}
    protected open fun extraAdvertisement(): ByteArray = ByteArray(0)

    protected val handler = Handler(Looper.getMainLooper())
    private val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    private var on = false
    private var gatt: BluetoothGatt? = null
    private var attempt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private val subscribed = mutableSetOf<UUID>()
    private var mtu = 23
    val connected get() = gatt != null

    /** Switches the peripheral on (the phone has BLE and its Bluetooth is on). */
    fun powerOn() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
        on = true
        handler.post { connectAttempt() }
        advertise()
    }

    /** Switches it off: advertising stops and a connection drops. */
    fun powerOff() {
        on = false
        handler.removeCallbacksAndMessages(null)
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
    }

    private fun advertisement(): ByteArray {
        val local = name.toByteArray()
        return byteArrayOf(2, 0x01, 0x06, (local.size + 1).toByte(), 0x09) + local + extraAdvertisement()
    }

    private fun scanResult() = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60, System.nanoTime())

    private fun advertise() {
        if (!on) return
        if (gatt == null) {
            // The app starts and stops scans from other threads too; a tick that meets a change skips.
            try {
                shadowOf(adapter).leScanCallbacks.toList().forEach { it.onLeScan(device, -60, advertisement()) }
                adapter.bluetoothLeScanner?.let { scanner ->
                    shadowOf(scanner).scanCallbacks.toList().forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult()) }
                }
            } catch (e: ConcurrentModificationException) {}
        }
        handler.postDelayed({ advertise() }, 500)
    }

    /** The app's connectGatt: the services go to the shadow, the app's callback behind a relay. */
    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        services().forEach { service ->
            shadow.addDiscoverableService(service)
            service.characteristics.filter { it.properties and SUBSCRIBABLE != 0 }
                .forEach { shadow.allowCharacteristicNotification(it) }
        }
        shadow.setGattCallback(Relay(app))
        attempt = gatt
        handler.post { connectAttempt() }
        handler.postDelayed({
            if (attempt === gatt) {
                attempt = null
                shadow.gattCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
            }
        }, ATTEMPT_TIMEOUT)
    }

    /** Connects the app's waiting attempt, unless the peripheral is off or the app closed it. */
    private fun connectAttempt() {
        val gatt = attempt ?: return
        if (!on) return
        attempt = null
        if (!shadowOf(gatt).isClosed) shadowOf(gatt).notifyConnection(address)
    }

    /** Sends [value] as notifications (or indications) of [uuid], cut to the connection's MTU, if the app subscribed. */
    protected fun notify(uuid: UUID, value: ByteArray) {
        val gatt = gatt ?: return
        if (uuid !in subscribed) return
        val characteristic = gatt.services.firstNotNullOfOrNull { it.getCharacteristic(uuid) } ?: return
        value.toList().chunked(mtu - 3).forEach { chunk ->
            val bytes = chunk.toByteArray()
            characteristic.value = bytes
            app?.onCharacteristicChanged(gatt, characteristic, bytes)
        }
    }

    /** Passes the shadow's callbacks to the app later on the main thread and watches them. */
    private inner class Relay(private val target: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                this@Peripheral.gatt = gatt; app = target; mtu = 23; subscribed.clear()
            } else if (this@Peripheral.gatt === gatt) {
                this@Peripheral.gatt = null; app = null
                handler.post { onDisconnected() }
            }
            handler.post {
                target.onConnectionStateChange(gatt, status, newState)
                if (newState == BluetoothProfile.STATE_CONNECTED) onConnected()
            }
        }
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post { target.onServicesDiscovered(gatt, status) }
        }
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            this@Peripheral.mtu = mtu
            handler.post { target.onMtuChanged(gatt, mtu, status) }
        }
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.uuid == CCCD) {
                val uuid = descriptor.characteristic.uuid
                if ((descriptor.value?.get(0)?.toInt() ?: 0) != 0) subscribed.add(uuid) else subscribed.remove(uuid)
            }
            handler.post { target.onDescriptorWrite(gatt, descriptor, status) }
        }
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val value = characteristic.value.copyOf()
            handler.post {
                target.onCharacteristicWrite(gatt, characteristic, status)
                onWrite(characteristic, value)
            }
        }
        override fun onConnectionUpdated(gatt: BluetoothGatt, interval: Int, latency: Int, timeout: Int, status: Int) {
            handler.post { target.onConnectionUpdated(gatt, interval, latency, timeout, status) }
        }
    }

    companion object {
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val ATTEMPT_TIMEOUT = 30_000L
        private const val SUBSCRIBABLE = BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE

        fun characteristic(uuid: UUID, properties: Int) = BluetoothGattCharacteristic(uuid, properties,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
            if (properties and SUBSCRIBABLE != 0)
                addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        }
    }
}

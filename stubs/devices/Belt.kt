// Stands for the heart-rate belt "RecoveryPlusH1": the Heart Rate service 0x180D whose 0x2A37 notifications carry [flags, heart rate, 0, battery].
package devices

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import java.util.UUID

/** The belt at [address]; once a second it notifies the [heartRate] and [battery] that the run sets, in [size] bytes (4 unless a run sets another). */
class Belt(address: String, var heartRate: Int = 72, var battery: Int = 80) : Peripheral(address) {
    override val name = "RecoveryPlusH1"
    var size = 4

    override fun services() = listOf(BluetoothGattService(HEART_RATE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(characteristic(MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY))
    })

    // The Heart Rate service's UUID in the advertisement.
    override fun extraAdvertisement() = byteArrayOf(3, 0x03, 0x0D, 0x18)

    private val beat = object : Runnable {
        override fun run() {
            if (!connected) return
            notify(MEASUREMENT, byteArrayOf(0, heartRate.toByte(), 0, battery.toByte()).copyOf(size))
            handler.postDelayed(this, 1000)
        }
    }

    override fun onConnected() {
        handler.removeCallbacks(beat)
        handler.postDelayed(beat, 1000)
    }

    companion object {
        val HEART_RATE: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val MEASUREMENT: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
    }
}

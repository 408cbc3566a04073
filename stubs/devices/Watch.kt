// Stands for the smart watch "EPS68" ("DfuTarg" in recovery or in its bootloader): one service whose write characteristic takes command frames AA 68 00 LEN CMD payload XOR, answered on its notify, ECG, PPG and PPG-history characteristics; and the Secure DFU service, whose buttonless characteristic jumps to the bootloader that takes its firmware.
package devices

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattService
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.TimeZone
import java.util.UUID
import java.util.zip.CRC32

/**
 * The watch at [address]. Each command frame is answered with the frame that the app waits for,
 * from the values that the run sets; commands that only switch something (launch ECG, ECG, PPG or
 * SpO2 off) are acknowledged with the clock frame (CMD 1). While ECG is on it streams 80-byte
 * packets (10 samples, 250 Hz) and each second the ECG heart rate and the pulse; while PPG is on,
 * 60-byte packets (5 samples) and each second the pulse. With [unprompted] it sends the pulse and
 * the steps each second without being asked, as during a workout. In [recovery] it offers no
 * watch service, only the DFU service. With [badChecksum] its frames carry a wrong checksum.
 *
 * In app mode its Secure DFU service (0xFE59) offers only the buttonless characteristic (without bond
 * sharing): Enter Bootloader (01) is indicated 20 01 01, then the watch drops the connection and its
 * bootloader "DfuTarg" advertises at the address + 1, with the control point and the packet; a
 * bootloader left without a whole image goes back to the app when its connection drops.
 * The control point and the packet (in recovery, at the watch's own address) take a firmware as the
 * DFU library sends it: on the control point
 * Select, Create, Set PRN, Calculate Checksum and Execute of the command object (the init packet,
 * whose first four bytes give the image's size, little endian) and the data objects (the image),
 * each answered 60 op result, with offset and CRC32 of what it received where asked; the bytes on
 * the packet characteristic, with a checksum notification every PRN packets. When the whole image
 * is executed it keeps it as [firmware] and restarts in app mode, dropping the connection. With [refuseInit]
 * it answers the init packet's Execute with "invalid object".
 */
class Watch(address: String, val recovery: Boolean = false) : Peripheral(address) {
    data class StepRecord(val time: Int, val longitude: Float, val latitude: Float, val altitude: Float, val pressure: Float,
                          val systolic: Int, val diastolic: Int, val spo2: Int, val steps: Int, val distance: Int, val calories: Int)
    data class PpgRecord(val time: Long, val x: Int, val y: Int, val z: Int, val value: Int)

    var fireware = 1; var version = 3; var battery = 90
    var showVersion = intArrayOf(1, 0, 3)
    var pulse = 75; var systolic = 120; var diastolic = 80
    var ecgRate = 72
    var ecgSamples = IntArray(200) { if (it % 200 < 4) 3000 else 2000 }
    var ppgSamples = IntArray(50) { 1000 + 20 * minOf(it, 50 - it) }
    var spo2 = 98
    var steps = 0; var distance = 0; var calories = 0
    var longitude = 0f; var latitude = 0f; var altitude = 0f; var pressure = 101.3f
    val stepHistory = mutableListOf<StepRecord>()
    val ppgHistory = mutableListOf<PpgRecord>()
    var unprompted = false
    var badChecksum = false
    var refuseInit = false
    var firmware: ByteArray? = null

    /** Commands as the watch received them, oldest first. */
    val received = mutableListOf<ByteArray>()
    private var clockOffset = TimeZone.getDefault().rawOffset / 1000L
    private var ecgOn = false
    private var ppgOn = false
    private var tick = 0
    private val objects = listOf(java.io.ByteArrayOutputStream(), java.io.ByteArrayOutputStream())
    private val executed = IntArray(2)
    private var objectType = 0
    private var prn = 0
    private var packets = 0
    private var jumped = false

    /** The watch's bootloader after the buttonless jump, at the address + 1. */
    private val bootloader = object : Peripheral(address.dropLast(2) + "%02X".format((address.takeLast(2).toInt(16) + 1) and 0xFF)) {
        override val name = "DfuTarg"
        override fun services() = listOf(dfuService())
        override fun onWrite(characteristic: BluetoothGattCharacteristic, value: ByteArray) = dfuWrite(characteristic, value) { notify(DFU_CONTROL, it) }
        override fun onDisconnected() { handler.postDelayed({ backToApp() }, 100) }
    }

    override val name get() = if (recovery) "DfuTarg" else "EPS68"

    override fun services() = if (recovery) listOf(dfuService()) else listOf(
        BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(characteristic(DFU_BUTTONLESS, PROPERTY_WRITE or PROPERTY_INDICATE))
        },
        BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            listOf(NOTIFY, ECG, PPG, PPG_HISTORY).forEach { addCharacteristic(characteristic(it, PROPERTY_NOTIFY)) }
            addCharacteristic(characteristic(WRITE, PROPERTY_WRITE))
        })

    private fun dfuService() = BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(characteristic(DFU_CONTROL, PROPERTY_WRITE or PROPERTY_NOTIFY))
        addCharacteristic(characteristic(DFU_PACKET, PROPERTY_WRITE_NO_RESPONSE))
    }

    override fun onConnected() {
        ecgOn = false; ppgOn = false
        handler.removeCallbacks(stream)
        handler.postDelayed(stream, 40)
    }

    override fun onWrite(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        if (characteristic.uuid == DFU_BUTTONLESS) return jump(value)
        if (characteristic.uuid == DFU_CONTROL || characteristic.uuid == DFU_PACKET) return dfuWrite(characteristic, value) { notify(DFU_CONTROL, it) }
        if (characteristic.uuid != WRITE || !valid(value)) return
        received.add(value)
        val on = value.size > 6 && value[5].toInt() == 1
        when (value[4].toInt()) {
            0x01 -> { clockOffset = ByteBuffer.wrap(value, 5, 4).int - System.currentTimeMillis() / 1000; ack() }
            0x05 -> send(0x05, byteArrayOf(fireware.toByte(), version.toByte(), battery.toByte()) + showVersion.map { it.toByte() })
            0x12 -> { ecgOn = on; if (on) send(0x12, byteArrayOf(ecgRate.toByte())) else ack() }
            0x21 -> { ppgOn = on; if (on) send(0x21, pulseBytes()) else ack() }
            0x22 -> sendPpgHistory(ByteBuffer.wrap(value, 5, 4).int.toLong() and 0xFFFFFFFFL)
            0x32 -> if (on) handler.postDelayed({ send(0x32, byteArrayOf(spo2.toByte())) }, 1000) else ack()
            0x41 -> send(0x41, le(16) { putFloat(longitude); putFloat(latitude); putFloat(altitude); putFloat(pressure) })
            0x51 -> send(0x51, stepBytes())
            0x53 -> sendStepHistory()
            else -> ack()
        }
    }

    private fun valid(frame: ByteArray): Boolean {
        if (frame.size < 6 || frame[0] != 0xAA.toByte() || frame[1] != 0x68.toByte()) return false
        if ((frame[3].toInt() and 0xFF) + 4 != frame.size) return false
        return checksum(frame) == frame.last()
    }

    private fun checksum(frame: ByteArray) = (4 until frame.size - 1).fold(frame[3].toInt()) { x, i -> x xor frame[i].toInt() }.toByte()

    private fun send(cmd: Int, payload: ByteArray = ByteArray(0)) {
        val frame = byteArrayOf(0xAA.toByte(), 0x68, 0, (payload.size + 2).toByte(), cmd.toByte()) + payload + 0
        frame[frame.size - 1] = if (badChecksum) checksum(frame).inc() else checksum(frame)
        notify(NOTIFY, frame)
    }

    private fun ack() = send(0x01, ByteBuffer.allocate(4).putInt((System.currentTimeMillis() / 1000 + clockOffset).toInt()).array())

    private fun le(size: Int, fill: ByteBuffer.() -> Unit) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

    private fun pulseBytes() = byteArrayOf(pulse.toByte(), systolic.toByte(), diastolic.toByte())

    private fun stepBytes() = le(12) { putInt(steps); putInt(distance); putInt(calories) }

    /** Records newer than [begin], 18 to a notification of the PPG-history characteristic, then the end frame (CMD 34). */
    private fun sendPpgHistory(begin: Long) {
        val records = ppgHistory.filter { it.time > begin }
        records.chunked(18).forEach { chunk ->
            notify(PPG_HISTORY, le(12 * chunk.size) {
                chunk.forEach { putInt(it.time.toInt()); putShort(it.x.toShort()); putShort(it.y.toShort()); putShort(it.z.toShort()); put(it.value.toByte()); put(0) }
            })
        }
        send(0x22)
    }

    /** Five 36-byte records a frame, then the empty frame that ends the dump. */
    private fun sendStepHistory() {
        stepHistory.chunked(5).forEach { records ->
            send(0x53, le(36 * records.size) {
                records.forEach {
                    putInt(it.time); putFloat(it.longitude); putFloat(it.latitude); putFloat(it.altitude); putFloat(it.pressure)
                    put(it.systolic.toByte()); put(it.diastolic.toByte()); put(it.spo2.toByte()); put(0)
                    putInt(it.steps); putInt(it.distance); putInt(it.calories)
                }
            })
        }
        send(0x53)
    }

    /** Enter Bootloader (01): answered 20 01 01, then the app gives way to the bootloader; other op codes 20 op 02. */
    private fun jump(command: ByteArray) {
        if (command[0].toInt() != 0x01) return notify(DFU_BUTTONLESS, byteArrayOf(0x20, command[0], 0x02))
        notify(DFU_BUTTONLESS, byteArrayOf(0x20, 0x01, 0x01))
        handler.postDelayed({ powerOff(); jumped = true; bootloader.powerOn() }, 100)
    }

    private fun backToApp() {
        if (!jumped) return
        jumped = false
        bootloader.powerOff()
        powerOn()
    }

    /** The bytes on the packet characteristic, with a checksum notification every PRN packets, or a control-point command. */
    private fun dfuWrite(characteristic: BluetoothGattCharacteristic, value: ByteArray, notify: (ByteArray) -> Unit) {
        if (characteristic.uuid == DFU_CONTROL) return dfu(value, notify)
        objects[objectType].write(value)
        if (prn > 0 && ++packets % prn == 0) notify(byteArrayOf(0x60, 0x03, 0x01) + objectState())
    }

    /** A control-point command; the answer is 60, the op code, the result (1 success) and its values. */
    private fun dfu(command: ByteArray, notify: (ByteArray) -> Unit) {
        val op = command[0].toInt()
        val answer = byteArrayOf(0x60, op.toByte(), 0x01)
        when (op) {
            0x06 -> { objectType = command[1] - 1; notify(answer + le(4) { putInt(if (objectType == 0) 256 else 4096) } + objectState()) }
            0x01 -> {
                objectType = command[1] - 1; packets = 0
                val data = objects[objectType]
                if (objectType == 0) { data.reset(); executed[0] = 0 } else data.toByteArray().copyOf(executed[1]).let { data.reset(); data.write(it) }
                notify(answer)
            }
            0x02 -> { prn = ByteBuffer.wrap(command, 1, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt(); notify(answer) }
            0x03 -> notify(answer + objectState())
            0x04 -> {
                if (objectType == 0 && refuseInit) return notify(byteArrayOf(0x60, 0x04, 0x05))
                executed[objectType] = objects[objectType].size()
                notify(answer)
                val image = objects[1].toByteArray()
                if (objectType == 1 && image.size == ByteBuffer.wrap(objects[0].toByteArray()).order(ByteOrder.LITTLE_ENDIAN).int) {
                    firmware = image
                    handler.postDelayed({ if (jumped) backToApp() else { powerOff(); powerOn() } }, 100)
                }
            }
            else -> notify(byteArrayOf(0x60, op.toByte(), 0x02))
        }
    }

    /** Offset and CRC32 of what the current object type received so far. */
    private fun objectState(): ByteArray {
        val bytes = objects[objectType].toByteArray()
        return le(8) { putInt(bytes.size); putInt(CRC32().apply { update(bytes) }.value.toInt()) }
    }

    private val stream = object : Runnable {
        override fun run() {
            if (!connected) return
            if (ecgOn) notify(ECG, le(80) { repeat(10) { putInt(0); putInt(ecgSamples[(tick * 10 + it) % ecgSamples.size]) } })
            if (ppgOn) notify(PPG, le(60) { repeat(5) { putInt(ppgSamples[(tick * 5 + it) % ppgSamples.size]); putLong(0) } })
            if (++tick % 25 == 0) {
                if (ecgOn) send(0x12, byteArrayOf(ecgRate.toByte()))
                if (ecgOn || ppgOn || unprompted) send(0x21, pulseBytes())
                if (unprompted) send(0x51, stepBytes())
            }
            handler.postDelayed(this, 40)
        }
    }

    companion object {
        private fun uuid(n: Int) = UUID.fromString("a3e1010$n-7c5d-4f2b-8e16-0c9a5e6b0001")
        val SERVICE = uuid(0)
        val NOTIFY = uuid(1)
        val ECG = uuid(2)
        val PPG = uuid(3)
        val PPG_HISTORY = uuid(4)
        val WRITE = uuid(5)
        val DFU_SERVICE: UUID = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb")
        val DFU_CONTROL: UUID = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50")
        val DFU_PACKET: UUID = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50")
        val DFU_BUTTONLESS: UUID = UUID.fromString("8ec90003-f315-4f60-9fb8-838830daea50")
    }
}

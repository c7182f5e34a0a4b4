// A stand-in for the curtain motor: the motor is a device and can't be had here, so this plays it
// over Robolectric's Bluetooth shadows. It advertises, takes one GATT connection, reads the frames
// the app writes and answers them from its own state by notification.
package standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.example.feng.ktcurtainscontroller.remote.Contact
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * One curtain motor. All of it runs on the main looper: replies are posted there, movement steps
 * every [STEP_MS] ms, and while it is on and not connected it advertises every [ADVERTISE_MS] ms
 * to the scans the app has running.
 *
 * Position 0 is open, 100 closed, as the app draws it; saving the top limit puts the motor at 0,
 * the bottom at 100.
 * The app splits notifications on 0x9a, so a moving motor never stops on a position whose move
 * frame would carry 0x9a (only 35: it goes one step further). Frames that can't avoid it
 * (a length with 0x9a as low byte) are sent anyway, with a warning on stderr.
 */
class CurtainMotor(
    name: String = "Curtain Motor",
    val mac: String = "C0:FF:EE:00:00:01",
    /** The login password (16 bits); a password change command replaces it. */
    var password: Int = 1234
) {
    data class Timing(var enabled: Boolean, var position: Int, var weekdays: Int, var hour: Int, var minute: Int)

    data class Season(var on: Boolean = false, var lightState: Int = 0, var level: Int = 0x11,
                      var startHour: Int = 8, var startMinute: Int = 0, var endHour: Int = 18, var endMinute: Int = 0)

    /** Advertised name; a rename command replaces it. */
    var name: String = name
        set(value) {
            field = value
            device?.let { shadowOf(it).setName(value) }
        }
    // Settings, as the factory leaves them (factoryReset() and the reset command return here).
    var direction = 0
    var jog = 0
    var type = Contact.baiye_TYPE
    var speed = 20
    var length = 200
    var diameter = 18
    var topLimitSet = false
    var bottomLimitSet = false
    var lightSensor = true
    /** 0 (open) .. 100 (closed). */
    var position = 0
    var battery = 80
    var inLimitMode = false
        private set
    /** At most four, slot n is timings[n - 1]; deleting one moves the later ones up. */
    val timings = ArrayList<Timing>()
    var summer = Season()
    var winter = Season()
    /** The last time the app sent: week, hour, minute, second. */
    var clock: List<Int>? = null

    /** Every complete frame the app wrote, commands and acknowledgements, in order. */
    val receivedFrames = ArrayList<ByteArray>()
    /** Every frame this motor notified, in order. */
    val sentFrames = ArrayList<ByteArray>()
    /** Frames with a real XOR check: the ones the motor answers. */
    val commands get() = receivedFrames.filter { isCommand(it) }
    /** Frames with the fixed check byte: recorded, never answered. */
    val acknowledgements get() = receivedFrames.filter { !isCommand(it) }

    var powered = true
        private set
    val isConnected get() = current() != null
    val limitsSet get() = topLimitSet && bottomLimitSet

    private val main = Handler(Looper.getMainLooper())
    private var adapter: BluetoothAdapter? = null
    private var device: BluetoothDevice? = null
    private var link: Link? = null
    private var failWrites = 0
    private var target = -1

    /** Makes the motor reachable: answers connections to [mac] and starts advertising. */
    fun install(context: Context = RuntimeEnvironment.getApplication()): CurtainMotor {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = adapter.getRemoteDevice(mac)
        this.adapter = adapter
        this.device = device
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> onNewGatt(gatt) }
        main.post(advertiser)
        return this
    }

    /** Switched off: the link drops, it stops moving and advertising. */
    fun powerOff() {
        powered = false
        inLimitMode = false
        halt()
        val gone = link ?: return
        link = null
        gone.shadow.notifyDisconnection(mac)
    }

    fun powerOn() {
        powered = true
    }

    /** The next [count] writes fail (GATT_FAILURE to the app) and are not read. */
    fun failNextWrites(count: Int = 1) {
        failWrites = count
    }

    /** Notifies any device frame, e.g. a battery report the app did not ask for. */
    fun sendFrame(type: Byte, vararg content: Int) = send(type, *content)

    fun factoryReset() = factoryState()

    private fun factoryState() {
        halt()
        direction = 0; jog = 0; type = Contact.baiye_TYPE; speed = 20; length = 200; diameter = 18
        topLimitSet = false; bottomLimitSet = false; inLimitMode = false
        timings.clear()
        summer = Season()
        winter = Season()
    }

    // ---- the app's frames: 55 AA A5 type length content check ----

    private fun handle(frame: ByteArray) {
        receivedFrames += frame
        if (!isCommand(frame)) {
            if (frame.last() != Contact.command_Foot_Verification_Succese && frame.last() != Contact.command_Foot_Verification_Failure)
                System.err.println("CurtainMotor: bad check, ignored: ${hex(frame)}")
            return
        }
        val kind = frame[3]
        val c = frame.copyOfRange(5, frame.size - 1).map { it.toInt() and 0xFF }
        when (kind) {
            Contact.command_Head_Type_PassWord ->
                reply(kind, c.size == 2 && (c[0] shl 8 or c[1]) == (password and 0xFFFF))
            Contact.command_Head_Type_PassWord_Change -> {
                if (c.size == 2) password = c[0] shl 8 or c[1]
                reply(kind, c.size == 2)
            }
            Contact.command_Head_Type_Setting_findAll -> {
                send(Contact.command_Notify_Head_Type_Find_Normal, *findNormal())
                send(Contact.command_Notify_Head_Type_Find_Timing,
                        *timings.flatMap { listOf(if (it.enabled) 1 else 0, it.position, it.weekdays, it.hour, it.minute) }.toIntArray())
                send(Contact.command_Notify_Head_Type_Find_Season, *(season(0, summer) + season(1, winter)))
            }
            Contact.command_Head_Type_Setting_Frequently -> {
                if (c.size != 6) return reply(kind, false)
                direction = c[0] shr 1 and 1; jog = c[0] shr 2 and 1; type = c[0] shr 4 and 0x0F
                speed = c[1]; length = c[3] shl 8 or c[4]; diameter = c[5]
                reply(kind, true)
                send(Contact.command_Notify_Head_Type_Speed, (direction shl 1) or (jog shl 2) or (bit(lightSensor) shl 3), speed)
            }
            Contact.command_Head_Type_LimitOrReset -> if (c.size == 3) limit(c[0], c[1], c[2]) else reply(kind, false)
            Contact.command_Notify_Head_Type_NewName -> {
                val ok = c.size in 1..18
                if (ok) name = String(c.map { it.toByte() }.toByteArray(), Charsets.UTF_8)
                reply(kind, ok)
            }
            Contact.command_Head_Type_electric -> send(Contact.command_Notify_Head_Type_electric, 0, 0, 0, 0, battery)
            Contact.command_Head_Type_SendTime -> {
                if (c.size == 4) clock = c
                reply(kind, c.size == 4)
            }
            Contact.command_Head_Type_Season -> {
                val s = if (c.size == 8) when (c[0]) { 0 -> summer; 1 -> winter; else -> null } else null
                s?.apply { on = c[1] == 1; lightState = c[2]; level = c[3]; startHour = c[4]; startMinute = c[5]; endHour = c[6]; endMinute = c[7] }
                reply(kind, s != null)
            }
            Contact.command_Head_Type_Timing -> reply(kind, c.size == 7 && timing(c))
            CONTROL -> {
                val ok = c.size == 1 && (limitsSet || inLimitMode)
                reply(kind, ok)
                if (ok) when (c[0].toByte()) {
                    Contact.command_Send_Content_Control_Open -> moveTo(0)
                    Contact.command_Send_Content_Control_Close -> moveTo(100)
                    else -> halt()
                }
            }
            Contact.command_Head_Type_Control_percent -> {
                val ok = c.size == 1 && limitsSet && c[0] <= 100
                reply(kind, ok)
                if (ok) moveTo(c[0])
            }
            else -> reply(kind, false)
        }
    }

    private fun findNormal(): IntArray {
        val flags = direction or (jog shl 1) or (bit(topLimitSet) shl 2) or (bit(bottomLimitSet) shl 3) or (bit(lightSensor) shl 4)
        return intArrayOf(flags, speed, if (limitsSet) position else 0xFF, length shr 8 and 0xFF, length and 0xFF, diameter, type shl 4)
    }

    private fun season(kind: Int, s: Season) = intArrayOf(kind, bit(s.on), s.lightState, s.level,
            s.startHour, s.startMinute, s.endHour, s.endMinute)

    /** [state, query bits (1 shl mode: 0 top, 1 bottom), reset]. */
    private fun limit(state: Int, query: Int, reset: Int) {
        val kind = Contact.command_Head_Type_LimitOrReset
        when {
            reset == 1 -> {
                factoryState()
                send(kind, Contact.command_Notify_Content_Reset_Succese.toInt())
            }
            state == Contact.command_Send_Content_initLimit.toInt() -> {
                inLimitMode = true
                send(kind, Contact.command_Notify_Content_Limit_Set_Login.toInt())
            }
            state == Contact.command_Send_Content_saveLimit.toInt() -> {
                val ok = inLimitMode && (query and 3) != 0
                if (ok) {
                    halt()
                    if (query and 1 != 0) { topLimitSet = true; position = 0 }
                    if (query and 2 != 0) { bottomLimitSet = true; position = 100 }
                }
                send(kind, (if (ok) Contact.command_Notify_Content_Limit_Set_Succese else Contact.command_Notify_Content_Limit_Set_Failure).toInt())
            }
            state == Contact.conmmand_Send_Content_exitLimit.toInt() -> {
                inLimitMode = false
                halt()
                reply(kind, true)
            }
            else -> reply(kind, false)
        }
    }

    /** [slot 1..4, op, enabled, position, weekday bits, hour, minute]; op 1 deletes. */
    private fun timing(c: List<Int>): Boolean {
        val slot = c[0]
        if (slot !in 1..4) return false
        val exists = slot <= timings.size
        when {
            c[1] == 1 -> if (exists) timings.removeAt(slot - 1) else return false
            exists && c.subList(3, 7).all { it == 0 } -> timings[slot - 1].enabled = c[2] == 1
            else -> {
                val t = Timing(c[2] == 1, c[3], c[4], c[5], c[6])
                if (exists) timings[slot - 1] = t else timings += t
            }
        }
        return true
    }

    // ---- movement ----

    private val step = object : Runnable {
        override fun run() {
            if (target < 0 || target == position) return halt()
            val dir = if (target > position) 1 else -1
            var next = if (dir > 0) minOf(position + STEP, target) else maxOf(position - STEP, target)
            while (!clean(frame(Contact.command_Notify_Head_Type_Move, 0, next))) next += dir
            position = next
            send(Contact.command_Notify_Head_Type_Move, 0, position)
            if ((target - position) * dir > 0) main.postDelayed(this, STEP_MS) else halt()
        }
    }

    private fun moveTo(p: Int) {
        halt()
        target = p
        main.postDelayed(step, STEP_MS)
    }

    private fun halt() {
        target = -1
        main.removeCallbacks(step)
    }

    // ---- device frames: 9A type length content check ----

    private fun reply(type: Byte, ok: Boolean) =
            send(type, (if (ok) Contact.command_Notify_Content_Succese else Contact.command_Notify_Content_Failure).toInt())

    /** One frame, as its own notification (in 20-byte pieces, as over the air). */
    private fun send(type: Byte, vararg content: Int) {
        val frame = frame(type, *content)
        val to = current()?.takeIf { it.notifying } ?: return
        if (!clean(frame)) System.err.println("CurtainMotor: 0x9a inside ${hex(frame)}; the app will split it there")
        sentFrames += frame
        frame.asList().chunked(MTU_PAYLOAD).forEach { piece ->
            main.post { if (link === to) to.deliver(piece.toByteArray()) }
        }
    }

    // ---- Bluetooth ----

    private val advertiser = object : Runnable {
        override fun run() {
            if (powered && current() == null) advertise()
            main.postDelayed(this, ADVERTISE_MS)
        }
    }

    @Suppress("DEPRECATION")
    private fun advertise() {
        val device = device ?: return
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner ?: return
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60, SystemClock.elapsedRealtimeNanos())
        for (scan in Shadow.extract<ShadowBluetoothLeScanner>(scanner).activeScans) {
            val callback = scan.scanCallback() ?: continue
            val filters = scan.scanFilters()
            if (filters.isNullOrEmpty() || filters.any { it.matches(result) })
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }

    /** Flags, the complete 128-bit service UUID (little endian) and the complete local name. */
    private fun advertisement(): ByteArray {
        val uuid = UUID.fromString(Contact.RX_SERVICE_UUID)
        val nameBytes = name.toByteArray(Charsets.UTF_8)
        return ByteBuffer.allocate(3 + 18 + 2 + nameBytes.size).order(ByteOrder.LITTLE_ENDIAN)
                .put(byteArrayOf(2, 0x01, 0x06))
                .put(byteArrayOf(17, 0x07)).putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits)
                .put((1 + nameBytes.size).toByte()).put(0x09).put(nameBytes)
                .array()
    }

    private fun onNewGatt(gatt: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val app = shadow.gattCallback
        if (!powered || current() != null) {
            // Off, or already taken: the connection attempt fails as a real one would.
            main.post { app.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED) }
            return
        }
        val newLink = Link(gatt, shadow, app)
        link = newLink
        shadow.setGattCallback(newLink)
        shadow.addDiscoverableService(newLink.service)
        shadow.allowCharacteristicNotification(newLink.rx)
        main.post { if (current() === newLink) shadow.notifyConnection(mac) }
    }

    /** The link, unless the app closed its gatt without a disconnect the motor saw. */
    private fun current(): Link? {
        if (link?.shadow?.isClosed == true) link = null
        return link
    }

    /** One GATT connection: sits between the shadow gatt and the app's callback. */
    private inner class Link(val gatt: BluetoothGatt, val shadow: ShadowBluetoothGatt, val app: BluetoothGattCallback) :
            BluetoothGattCallback() {
        val service = BluetoothGattService(UUID.fromString(Contact.RX_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val tx = BluetoothGattCharacteristic(UUID.fromString(Contact.TX_CHAR_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE)
        val rx = BluetoothGattCharacteristic(UUID.fromString(Contact.RX_CHAR_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        var notifying = false
        private var incoming = ByteArray(0)

        init {
            rx.addDescriptor(BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(tx)
            service.addCharacteristic(rx)
        }

        @Suppress("DEPRECATION")
        fun deliver(piece: ByteArray) {
            rx.value = piece
            app.onCharacteristicChanged(gatt, rx, piece)
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && link === this) link = null
            app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        @Suppress("DEPRECATION")
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.uuid == CCCD) notifying = descriptor.value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true
            app.onDescriptorWrite(gatt, descriptor, status)
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (failWrites > 0) {
                failWrites--
                return app.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_FAILURE)
            }
            val data = characteristic.value ?: ByteArray(0)
            app.onCharacteristicWrite(gatt, characteristic, status)
            if (characteristic.uuid == tx.uuid) read(data)
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(gatt, rssi, status)

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)

        /** Bytes may come in pieces: frames are cut from the stream at the 55 AA tag. */
        private fun read(data: ByteArray) {
            incoming += data
            while (true) {
                val start = (0 until incoming.size - 1).firstOrNull { incoming[it] == TAG0 && incoming[it + 1] == TAG1 } ?: return
                incoming = incoming.copyOfRange(start, incoming.size)
                if (incoming.size < 5) return
                val size = 6 + (incoming[4].toInt() and 0xFF)
                if (incoming.size < size) return
                val frame = incoming.copyOfRange(0, size)
                incoming = incoming.copyOfRange(size, incoming.size)
                handle(frame)
            }
        }
    }

    companion object {
        const val STEP = 10
        const val STEP_MS = 200L
        const val ADVERTISE_MS = 1000L
        const val MTU_PAYLOAD = 20
        const val CONTROL: Byte = 0x0A
        private const val GATT_ERROR = 133
        private const val HEAD: Byte = 0x9A.toByte()
        private val TAG0 = Contact.command_Head_Tag[0]
        private val TAG1 = Contact.command_Head_Tag[1]
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** An app frame whose check byte is the XOR of head value, type, length and content. */
        fun isCommand(frame: ByteArray) = frame.size >= 6 && frame.last() == xor(frame, 2, frame.size - 1)

        /** 9A, type, length, content, then the XOR of all of those. */
        fun frame(type: Byte, vararg content: Int): ByteArray {
            val body = byteArrayOf(HEAD, type, content.size.toByte()) + content.map { it.toByte() }
            return body + xor(body, 0, body.size)
        }

        fun hex(bytes: ByteArray) = bytes.joinToString(" ") { "%02x".format(it.toInt() and 0xFF) }

        private fun xor(bytes: ByteArray, from: Int, to: Int): Byte =
                (from until to).fold(0) { acc, i -> acc xor bytes[i].toInt() }.toByte()

        /** No 0x9a after the head, where the app would cut the frame. */
        private fun clean(frame: ByteArray) = frame.drop(1).none { it == HEAD }

        private fun bit(b: Boolean) = if (b) 1 else 0

        private fun shadowOf(device: BluetoothDevice): ShadowBluetoothDevice = Shadow.extract(device)
    }
}

// Stand-in for the FastBle library (not served by any registry): scan, connect, write, notify and
// RSSI over android.bluetooth, one BluetoothGatt per connected MAC.
package com.clj.fastble

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleRssiCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.data.BleScanState
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import java.util.UUID

/**
 * Meant to be called on the main thread. Every callback is posted to the main looper, never run
 * inside the call that caused it, and all state is only touched there.
 */
class BleManager private constructor() {

    companion object {
        private val instance = BleManager()

        @JvmStatic
        fun getInstance(): BleManager = instance

        /** Client characteristic configuration descriptor, written to switch notifications on. */
        private val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var context: Context? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var scanRule = BleScanRuleConfig.Builder().build()
    private var currentScan: Scan? = null
    /** Devices seen by scans, so that a connect by MAC keeps the advertised name. */
    private val seenDevices = HashMap<String, BleDevice>()

    var scanSate = BleScanState.STATE_IDLE
        private set

    /** Non-null between init and destroy. */
    var multipleBluetoothController: MultipleBluetoothController? = null
        private set

    fun init(app: Application) {
        context = app
        bluetoothAdapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        multipleBluetoothController = MultipleBluetoothController()
    }

    val isSupportBle: Boolean
        get() = bluetoothAdapter != null &&
                context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == true

    val isBlueEnable: Boolean
        get() = bluetoothAdapter?.isEnabled == true

    fun initScanRule(config: BleScanRuleConfig) {
        scanRule = config
    }

    /**
     * Reports onScanStarted(false) when a scan is running or Bluetooth is off. Otherwise each new
     * MAC matching the rule goes to onScanning, and onScanFinished gets them all at the timeout,
     * on cancelScan or when the system fails the scan.
     */
    fun scan(callback: BleScanCallback) {
        val scanner = if (isBlueEnable) bluetoothAdapter?.bluetoothLeScanner else null
        if (scanSate == BleScanState.STATE_SCANNING || scanner == null) {
            onMain { callback.onScanStarted(false) }
            return
        }
        val scan = Scan(scanner, scanRule, callback)
        currentScan = scan
        scanSate = BleScanState.STATE_SCANNING
        onMain { callback.onScanStarted(true) }
        try {
            scanner.startScan(scan.filters(), ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scan)
        } catch (e: SecurityException) {
            finishScan(scan)
            return
        }
        if (scanRule.scanTimeOut > 0) mainHandler.postDelayed(scan.timeout, scanRule.scanTimeOut)
    }

    fun cancelScan() {
        currentScan?.let { finishScan(it) }
    }

    private fun finishScan(scan: Scan) {
        if (currentScan !== scan) return
        currentScan = null
        scanSate = BleScanState.STATE_IDLE
        mainHandler.removeCallbacks(scan.timeout)
        try {
            scan.scanner.stopScan(scan)
        } catch (e: IllegalStateException) {
            // Bluetooth was turned off, which already ended the scan.
        } catch (e: SecurityException) {
        }
        val found = ArrayList(scan.found)
        onMain { scan.callback.onScanFinished(found) }
    }

    /**
     * onStartConnect, then onConnectSuccess once the services are discovered, or onConnectFail.
     * A MAC already connected reports onConnectSuccess again with its gatt.
     */
    fun connect(mac: String, callback: BleGattCallback) {
        val controller = multipleBluetoothController
        val adapter = bluetoothAdapter
        val bleDevice = seenDevices[mac] ?: BleDevice(
            if (adapter != null && BluetoothAdapter.checkBluetoothAddress(mac)) adapter.getRemoteDevice(mac) else null,
            mac = mac)
        onMain { callback.onStartConnect() }
        val old = controller?.connections?.get(mac)
        val oldGatt = old?.gatt
        if (old != null && old.connected && oldGatt != null) {
            onMain { callback.onConnectSuccess(old.bleDevice, oldGatt, BluetoothGatt.GATT_SUCCESS) }
            return
        }
        old?.release()
        val device = bleDevice.device
        if (controller == null || device == null) {
            onMain { callback.onConnectFail(bleDevice, BleException(BleException.ERROR_CODE_NOT_FOUND, "no such device: $mac")) }
            return
        }
        val connection = Connection(bleDevice, callback)
        controller.connections[mac] = connection
        connection.gatt = try {
            device.connectGatt(context, scanRule.isAutoConnect, connection)
        } catch (e: SecurityException) {
            null
        }
        if (connection.gatt == null) {
            controller.connections.remove(mac)
            onMain { callback.onConnectFail(bleDevice, BleException(BleException.ERROR_CODE_REFUSED, "connectGatt refused")) }
        }
    }

    /** Writes data in one go; onWriteSuccess(1, 1, data) follows the device's acknowledgement. */
    @Suppress("DEPRECATION")
    fun write(bleDevice: BleDevice?, uuidService: String, uuidWrite: String, data: ByteArray, callback: BleWriteCallback) {
        val fail = { e: BleException -> onMain { callback.onWriteFailure(e) } }
        val connection = connectionOf(bleDevice) ?: return fail(notConnected(bleDevice))
        val gatt = connection.gatt!!
        val characteristic = characteristicOf(gatt, uuidService, uuidWrite) ?: return fail(notFound(uuidWrite))
        characteristic.value = data
        connection.writes[characteristic.uuid] = Pair(data, callback)
        if (!gatt.writeCharacteristic(characteristic)) {
            connection.writes.remove(characteristic.uuid)
            fail(BleException(BleException.ERROR_CODE_REFUSED, "write refused"))
        }
    }

    /**
     * Enables notifications locally and in the device's client configuration descriptor.
     * onNotifySuccess follows the descriptor write; every change then goes to onCharacteristicChanged.
     */
    @Suppress("DEPRECATION")
    fun notify(bleDevice: BleDevice?, uuidService: String, uuidNotify: String, callback: BleNotifyCallback) {
        val fail = { e: BleException -> onMain { callback.onNotifyFailure(e) } }
        val connection = connectionOf(bleDevice) ?: return fail(notConnected(bleDevice))
        val gatt = connection.gatt!!
        val characteristic = characteristicOf(gatt, uuidService, uuidNotify) ?: return fail(notFound(uuidNotify))
        val descriptor = characteristic.getDescriptor(CLIENT_CONFIG) ?: return fail(notFound(CLIENT_CONFIG.toString()))
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            return fail(BleException(BleException.ERROR_CODE_REFUSED, "setCharacteristicNotification refused"))
        }
        connection.notifies[characteristic.uuid] = callback
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        if (!gatt.writeDescriptor(descriptor)) {
            connection.notifies.remove(characteristic.uuid)
            fail(BleException(BleException.ERROR_CODE_REFUSED, "descriptor write refused"))
        }
    }

    /** On success the value is also stored in bleDevice.rssi. */
    fun readRssi(bleDevice: BleDevice?, callback: BleRssiCallback) {
        val connection = connectionOf(bleDevice)
        if (connection == null) {
            onMain { callback.onRssiFailure(notConnected(bleDevice)) }
            return
        }
        connection.rssiCallback = callback
        if (!connection.gatt!!.readRemoteRssi()) {
            connection.rssiCallback = null
            onMain { callback.onRssiFailure(BleException(BleException.ERROR_CODE_REFUSED, "readRemoteRssi refused")) }
        }
    }

    /** Closes the gatt at once and reports onDisConnected(true, ...); nothing for an unknown device. */
    fun disconnect(bleDevice: BleDevice?) {
        bleDevice?.let { multipleBluetoothController?.connections?.get(it.mac) }?.close()
    }

    fun disconnectAllDevice() {
        multipleBluetoothController?.connections?.values?.toList()?.forEach { it.close() }
    }

    fun destroy() {
        cancelScan()
        disconnectAllDevice()
        seenDevices.clear()
        multipleBluetoothController = null
    }

    private fun onMain(block: () -> Unit) {
        mainHandler.post(block)
    }

    /** The connection of a device whose services are discovered, or null. */
    private fun connectionOf(bleDevice: BleDevice?): Connection? =
        bleDevice?.let { multipleBluetoothController?.connections?.get(it.mac) }?.takeIf { it.connected && it.gatt != null }

    private fun characteristicOf(gatt: BluetoothGatt, service: String, characteristic: String): BluetoothGattCharacteristic? =
        gatt.getService(UUID.fromString(service))?.getCharacteristic(UUID.fromString(characteristic))

    private fun notConnected(bleDevice: BleDevice?) =
        BleException(BleException.ERROR_CODE_NOT_CONNECTED, "not connected: ${bleDevice?.mac}")

    private fun notFound(uuid: String) = BleException(BleException.ERROR_CODE_NOT_FOUND, "not found: $uuid")

    private fun gattFailure(status: Int, what: String) = BleException(status, "$what failed, status $status")

    /** One running scan; results that arrive after it finished are dropped. */
    private inner class Scan(
        val scanner: BluetoothLeScanner,
        val rule: BleScanRuleConfig,
        val callback: BleScanCallback
    ) : ScanCallback() {
        val found = ArrayList<BleDevice>()
        val timeout = Runnable { finishScan(this) }

        /** One filter per service UUID, each with the MAC if there is one; a lone empty filter matches all. */
        fun filters(): List<ScanFilter> {
            val uuids: List<UUID?> = rule.serviceUuids?.toList()?.takeIf { it.isNotEmpty() } ?: listOf(null)
            return uuids.map { uuid ->
                ScanFilter.Builder().apply {
                    if (uuid != null) setServiceUuid(ParcelUuid(uuid))
                    rule.deviceMac?.let { setDeviceAddress(it.uppercase()) }
                }.build()
            }
        }

        /** The same rule again, for systems that hand over results the filters should have dropped. */
        private fun matches(result: ScanResult): Boolean {
            val mac = rule.deviceMac
            val uuids = rule.serviceUuids
            return (mac == null || mac.equals(result.device.address, ignoreCase = true)) &&
                    (uuids.isNullOrEmpty() ||
                            result.scanRecord?.serviceUuids?.any { it.uuid in uuids } == true)
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) = onMain {
            if (currentScan !== this || !matches(result)) return@onMain
            val device = BleDevice(result.device, result.rssi, result.scanRecord?.deviceName)
            seenDevices[device.mac] = device
            val known = found.firstOrNull { it.mac == device.mac }
            if (known != null) {
                known.rssi = device.rssi
            } else {
                found.add(device)
                callback.onScanning(device)
            }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
        }

        override fun onScanFailed(errorCode: Int) = onMain { finishScan(this) }
    }

    /**
     * One device's gatt and what waits on it. Only the connection registered in the controller
     * for its MAC reports state changes.
     */
    internal inner class Connection(val bleDevice: BleDevice, private val callback: BleGattCallback) : BluetoothGattCallback() {
        var gatt: BluetoothGatt? = null
        /** Services discovered and onConnectSuccess reported. */
        var connected = false
        val writes = HashMap<UUID, Pair<ByteArray, BleWriteCallback>>()
        val notifies = HashMap<UUID, BleNotifyCallback>()
        var rssiCallback: BleRssiCallback? = null

        private val isCurrent get() = multipleBluetoothController?.connections?.get(bleDevice.mac) === this

        /** Drops the connection at the app's request and reports onDisConnected(true, ...). */
        fun close() {
            release()
            val gatt = gatt ?: return
            onMain { callback.onDisConnected(true, bleDevice, gatt, BluetoothGatt.GATT_SUCCESS) }
        }

        /** Unregisters and closes the gatt without reporting anything. */
        fun release() {
            if (isCurrent) multipleBluetoothController?.connections?.remove(bleDevice.mac)
            gatt?.disconnect()
            gatt?.close()
        }

        private fun fail(exception: BleException) {
            release()
            callback.onConnectFail(bleDevice, exception)
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = onMain {
            if (!isCurrent) return@onMain
            when {
                newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS ->
                    if (!gatt.discoverServices()) fail(BleException(BleException.ERROR_CODE_REFUSED, "discoverServices refused"))
                newState == BluetoothProfile.STATE_DISCONNECTED && connected -> {
                    release()
                    callback.onDisConnected(false, bleDevice, gatt, status)
                }
                newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS ->
                    fail(gattFailure(status, "connect"))
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = onMain {
            if (!isCurrent || connected) return@onMain
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connected = true
                callback.onConnectSuccess(bleDevice, gatt, status)
            } else {
                fail(gattFailure(status, "discoverServices"))
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val uuid = characteristic.uuid
            onMain {
                val (data, writeCallback) = writes.remove(uuid) ?: return@onMain
                if (status == BluetoothGatt.GATT_SUCCESS) writeCallback.onWriteSuccess(1, 1, data)
                else writeCallback.onWriteFailure(gattFailure(status, "write"))
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.uuid != CLIENT_CONFIG) return
            val uuid = descriptor.characteristic.uuid
            onMain {
                val notifyCallback = notifies[uuid] ?: return@onMain
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    notifyCallback.onNotifySuccess()
                } else {
                    notifies.remove(uuid)
                    notifyCallback.onNotifyFailure(gattFailure(status, "descriptor write"))
                }
            }
        }

        /** Android 13 and later call this one. */
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            changed(characteristic.uuid, value.copyOf())
        }

        /** Earlier systems call this one, with the value in the characteristic. */
        @Deprecated("Deprecated in Android 13", ReplaceWith("onCharacteristicChanged(gatt, characteristic, value)"))
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            val value = characteristic.value ?: return
            changed(characteristic.uuid, value.copyOf())
        }

        private fun changed(uuid: UUID, value: ByteArray) = onMain {
            notifies[uuid]?.onCharacteristicChanged(value)
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = onMain {
            val rssiCallback = rssiCallback ?: return@onMain
            this.rssiCallback = null
            if (status == BluetoothGatt.GATT_SUCCESS) {
                bleDevice.rssi = rssi
                rssiCallback.onRssiSuccess(rssi)
            } else {
                rssiCallback.onRssiFailure(gattFailure(status, "readRemoteRssi"))
            }
        }
    }
}

/** The gatts BleManager holds, connected or connecting, by MAC. */
class MultipleBluetoothController {
    internal val connections = LinkedHashMap<String, BleManager.Connection>()
}

// Stand-in for the FastBle library (not served by any registry): the callbacks BleManager reports to.
// BleManager calls every one of them on the main thread.
package com.clj.fastble.callback

import android.bluetooth.BluetoothGatt
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException

abstract class BleScanCallback {
    abstract fun onScanStarted(success: Boolean)
    /** Once per device (by MAC) in a scan. */
    abstract fun onScanning(result: BleDevice)
    abstract fun onScanFinished(scanResultList: List<BleDevice>)
}

abstract class BleGattCallback {
    abstract fun onStartConnect()
    abstract fun onConnectFail(bleDevice: BleDevice, exception: BleException?)
    /** Called once services are discovered. */
    abstract fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int)
    /** isActiveDisConnected is true when the app asked for it through BleManager.disconnect. */
    abstract fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice, gatt: BluetoothGatt, status: Int)
}

abstract class BleWriteCallback {
    abstract fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray)
    abstract fun onWriteFailure(exception: BleException)
}

abstract class BleNotifyCallback {
    abstract fun onNotifySuccess()
    abstract fun onNotifyFailure(exception: BleException)
    abstract fun onCharacteristicChanged(data: ByteArray)
}

abstract class BleRssiCallback {
    abstract fun onRssiFailure(exception: BleException?)
    abstract fun onRssiSuccess(rssi: Int)
}

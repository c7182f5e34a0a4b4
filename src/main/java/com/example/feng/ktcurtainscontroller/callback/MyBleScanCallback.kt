/*
 * Declares listener methods for BLE scanning, connecting, disconnecting, service discovery and
 * notifications.
 */
package com.example.feng.ktcurtainscontroller.callback

import com.clj.fastble.data.BleDevice

interface MyBleScanCallback {
    fun onStartScan()
    /**
     * Delivers raw notified bytes with the device they came from.
     */
    fun onGetNotifyDataChanged(bleDevice: BleDevice,data: ByteArray)
    fun onConnectFail(scanResult: BleDevice)
    fun onDisConnected(scanResult: BleDevice)
    fun onServicesDiscovered(scanResult: BleDevice)
    fun onScanning(scanResult: BleDevice)
    fun onScanComplete(scanResultList: List<BleDevice>)
}

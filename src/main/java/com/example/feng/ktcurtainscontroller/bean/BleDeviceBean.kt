package com.example.feng.ktcurtainscontroller.bean

import com.clj.fastble.data.BleDevice

/**
 * A connected device with its settings. A device alone starts with default settings.
 */
data class BleDeviceBean(
    var bleDevice: BleDevice,
    var bleSetNormalBean: BleSetNormalBean = BleSetNormalBean(bleDevice)
) {
    /**
     * 未拼接完整的通知数据, null when nothing is waiting for more chunks.
     */
    var tempByteData: ByteArray? = null

    /**
     * 心跳计数: seconds counted by the heartbeat loop.
     */
    var disconnectTime = 0
}

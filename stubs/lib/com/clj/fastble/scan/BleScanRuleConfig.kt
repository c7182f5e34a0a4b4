// Stand-in for the FastBle library (not served by any registry): the rule BleManager.scan applies.
package com.clj.fastble.scan

import java.util.UUID

/**
 * A null or empty serviceUuids or a null deviceMac matches any device. A scanTimeOut of zero or
 * less means the scan runs until cancelled.
 */
class BleScanRuleConfig private constructor(
    val serviceUuids: Array<UUID>?,
    val deviceMac: String?,
    val isAutoConnect: Boolean,
    val scanTimeOut: Long
) {
    class Builder {
        private var serviceUuids: Array<UUID>? = null
        private var deviceMac: String? = null
        private var autoConnect = false
        private var scanTimeOut = 10_000L

        fun setServiceUuids(uuids: Array<UUID>?) = apply { serviceUuids = uuids }
        fun setDeviceMac(mac: String?) = apply { deviceMac = mac }
        fun setAutoConnect(autoConnect: Boolean) = apply { this.autoConnect = autoConnect }
        fun setScanTimeOut(timeOut: Int) = apply { scanTimeOut = timeOut.toLong() }
        fun build() = BleScanRuleConfig(serviceUuids, deviceMac, autoConnect, scanTimeOut)
    }
}

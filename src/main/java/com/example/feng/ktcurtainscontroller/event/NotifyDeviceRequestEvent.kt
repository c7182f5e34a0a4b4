/*
 * Pairs a BleDevice with a raw ByteArray payload; both can be reassigned.
 */
package com.example.feng.ktcurtainscontroller.event

import com.clj.fastble.data.BleDevice

data class NotifyDeviceRequestEvent(var bleDevice: BleDevice, var data: ByteArray)

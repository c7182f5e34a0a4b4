/*
 * Pairs a BleDevice with a new position index; both can be reassigned.
 */
package com.example.feng.ktcurtainscontroller.event

import com.clj.fastble.data.BleDevice

data class BleDeviceMoveEvent(var bleDevice: BleDevice, var newDevicePosition: Int)

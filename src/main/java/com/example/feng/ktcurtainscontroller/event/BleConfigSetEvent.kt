/*
 * Holds one mutable BleDevice reference; equality and hashCode follow that device.
 */
package com.example.feng.ktcurtainscontroller.event

import com.clj.fastble.data.BleDevice

data class BleConfigSetEvent(var bleDevice: BleDevice)

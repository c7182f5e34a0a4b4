/*
 * Carries a device, an Int speed and the isHaveLightDevice flag.
 */
package com.example.feng.ktcurtainscontroller.event

import com.clj.fastble.data.BleDevice

data class BleSpeedEvent(var bleDevice: BleDevice, var speed: Int, var isHaveLightDevice: Boolean)

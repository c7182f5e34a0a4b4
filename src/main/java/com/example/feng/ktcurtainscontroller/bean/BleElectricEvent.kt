package com.example.feng.ktcurtainscontroller.bean

import com.clj.fastble.data.BleDevice

/**
 * 设备电量: electric is the unsigned value the device reported (0..255).
 */
data class BleElectricEvent(var bleDevice: BleDevice, var electric: Int)

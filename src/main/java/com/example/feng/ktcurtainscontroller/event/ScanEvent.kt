/*
 * Carries a scan message and type; rssi defaults to the device's, else 0.
 */
package com.example.feng.ktcurtainscontroller.event

import com.clj.fastble.data.BleDevice

class ScanEvent(var msg: String, var type: Int
                , var device: BleDevice? = null
                , var rssi: Int = device?.rssi ?: 0
                , var deviceList: List<BleDevice>? = null)

/*
 * Wraps a single BleDevice and carries no other data.
 */
package com.example.feng.ktcurtainscontroller.event

import com.clj.fastble.data.BleDevice

data class BleTimingEvent(var bleDevice: BleDevice)

/*
 * Bundles a device, a one-byte request type and a success flag.
 */
package com.example.feng.ktcurtainscontroller.event

import com.clj.fastble.data.BleDevice

data class BleSendRequestEvent(var bleDevice: BleDevice, var requestType: Byte, var isOk: Boolean)

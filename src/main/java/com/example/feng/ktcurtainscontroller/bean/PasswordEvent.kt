/*
 * Pairs a fastble BleDevice with an Int state code taken from the companion constants.
 */
package com.example.feng.ktcurtainscontroller.bean

import com.clj.fastble.data.BleDevice

// Connection / password state of a BLE device
data class PasswordEvent(
    var bleDevice: BleDevice,
    var passwordState: Int) {
    /**
     * Nothing restricts passwordState to these six codes.
     */
    companion object {
        const val DirectionSuccese=1
        const val Failure=2
        const val PasswordError=3
        const val Connecting=4
        const val Disconnect=5
        const val PasswordInput=6
    }
}

/*
 * Forwards Bluetooth adapter on/off transitions to one listener. registerReceiver builds the
 * receiver, registers it for ACTION_STATE_CHANGED alone, and returns it so the caller can
 * unregister it later.
 */
package com.example.feng.ktcurtainscontroller.receiver

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * 蓝牙开关状态广播: passes each new adapter state (BluetoothAdapter.STATE_OFF, STATE_TURNING_ON,
 * STATE_ON, STATE_TURNING_OFF) to the listener.
 */
class BleSwitchStateBroadcast(private val listener: OnBleSwitchChangeListener) : BroadcastReceiver() {

    interface OnBleSwitchChangeListener {
        fun onBleSwitchChange(changeCode: Int)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored, so the listener never gets a code from an unrelated
        // broadcast.
        if (intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
        // If the intent carries no EXTRA_STATE, the listener gets BluetoothAdapter.ERROR in place
        // of a state.
        listener.onBleSwitchChange(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR))
    }

    companion object {
        /**
         * 注册广播; the caller unregisters the returned receiver with context.unregisterReceiver.
         */
        fun registerReceiver(context: Context, listener: OnBleSwitchChangeListener): BleSwitchStateBroadcast {
            val receiver = BleSwitchStateBroadcast(listener)
            context.registerReceiver(receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
            return receiver
        }
    }
}

/*
 * Retries failed BLE writes for one device. On each failure it waits 500 ms, adds one to that
 * device's retry count and calls sendCommand again. Once the count passes ten, it resets the
 * count, posts a CONNECT_FAIL ScanEvent and closes the connection through BluetoothService. A
 * successful write sets the count back to zero, so later failures start a fresh series.
 */
package com.example.feng.ktcurtainscontroller.callback

import android.os.Handler
import android.util.Log
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.utils.HexUtil
import com.example.feng.ktcurtainscontroller.event.ScanEvent
import com.example.feng.ktcurtainscontroller.service.BluetoothService
import org.greenrobot.eventbus.EventBus

class BleWriteCallbackImpl(var sendCommand: () -> Unit, var bleDevice: BleDevice) : BleWriteCallback() {

    // Kept per device, because each resend goes out with a new callback.
    var againSendNumber: Int
        get() = againSendNumbers[bleDevice.mac] ?: 0
        set(value) { againSendNumbers[bleDevice.mac] = value }

    companion object {
        /**
         * Shared by every instance and keyed by MAC; entries are only reset to 0, never removed.
         */
        private val againSendNumbers = HashMap<String, Int>()
    }

    val mHandler=Handler()

    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        againSendNumber=0
        Log.i("WriteCallBackImpl","数据发送成功" + bleDevice.name + ":" + HexUtil.formatHexString(justWrite))

    }
    override fun onWriteFailure(exception: BleException) {
        Log.i("WriteCallBackImpl",bleDevice.name + ":数据发送失败,重新发送")
        mHandler.postDelayed(object : Runnable {
            override fun run() {
                // The count is raised before the check, so counts 1 to 10 resend, ten retries in
                // all; the eleventh failure disconnects.
                againSendNumber++
                if (againSendNumber > 10) {
                    againSendNumber = 0
                    EventBus.getDefault().post(ScanEvent(MyBleConnectCallbackImpl.connect_fail,MyBleConnectCallbackImpl.CONNECT_FAIL,bleDevice))
                    Log.i("WriteCallBackImpl","多次发送失败,自动断开连接")
                    BluetoothService.instance?.bleUtils?.closeConnect(bleDevice)
                } else {
                    sendCommand()
                }

            }
        }, 500)
    }

}

/*
 * Write callback that logs successful writes and ignores failures, so unlike BleWriteCallbackImpl
 * it never retries or disconnects.
 */
package com.example.feng.ktcurtainscontroller.callback

import android.util.Log
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException

class BleWriteCallbackImplNotOperation : BleWriteCallback() {

    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        Log.i("WriteCallBackImpl","数据发送成功")
    }

    override fun onWriteFailure(exception: BleException) {
    }

}

package com.example.feng.ktcurtainscontroller.interface_

import android.view.MotionEvent

/**
 * Touch events forwarded by BaseControlActivity; ev is null when the listener is being removed.
 */
interface MyOnTouchListener {
    /**
     * @return 是否消费了该事件
     */
    fun onTouch(ev: MotionEvent?): Boolean
}

/*
 * Base for control screens. It resolves the device's BleSetNormalBean from the bleDeviceMac intent
 * extra and shows a toast and finishes when no bean is stored for that MAC. It also wires up the
 * ControlFragment held in R.id.fragmentControl. Every touch that reaches the activity is first
 * passed to the registered MyOnTouchListener list. On each resume it reloads the bean and applies
 * MyBleConfigInspect.limitInspect. If the check fails, it warns, detaches the fragment's touch
 * listener and shows progress 0. Otherwise it attaches the listener, then redraws the fragment at
 * its current progress.
 */
package com.example.feng.ktcurtainscontroller.base

import android.view.MotionEvent
import android.widget.Toast

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.interface_.MyOnTouchListener
import com.example.feng.ktcurtainscontroller.tool.MyBleConfigInspect
import com.example.feng.ktcurtainscontroller.ui.moudle.weight.fragment.ControlFragment

import java.util.ArrayList

/**
 * 设置操作类型:控制模式
 */
abstract class BaseControlActivity : BaseActivity() {
    /**
     * Holds the listeners that receive every dispatched MotionEvent, called in registration order.
     */
    private val onTouchListeners: ArrayList<MyOnTouchListener> = arrayListOf()
    var bleSetNormalBean: BleSetNormalBean? = null
    var controlFragment: ControlFragment? = null

    /**
     * 注册事件
     */
    fun registerMyOnTouchListener(myOnTouchListener: MyOnTouchListener) {
        // A listener is held once, so the one remove in unregister drops it.
        if (myOnTouchListener !in onTouchListeners) onTouchListeners.add(myOnTouchListener)
    }

    /**
     * 取消注册
     */
    fun unregisterMyOnTouchListener(myOnTouchListener: MyOnTouchListener) {
        // The matching listener gets one onTouch(null) call before it is removed, so
        // implementations must accept a null event.
        onTouchListeners
                .filter {
                    it == myOnTouchListener
                }
                .forEach {
                    it.onTouch(null)
                }
        onTouchListeners.remove(myOnTouchListener)
    }

    /**
     * Dispatch touch event to the registered listeners
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Listeners see the event before the view hierarchy does, and it always continues to super
        // afterwards.
        for (listener in onTouchListeners) {
            listener.onTouch(ev)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun sonActivityOnCreate() {
        super.sonActivityOnCreate()
        // The cast throws if fragmentControl holds no fragment or a fragment of another type.
        this@BaseControlActivity.controlFragment = supportFragmentManager.findFragmentById(R.id.fragmentControl)
                as ControlFragment
        bleSetNormalBean?.apply {
            controlFragment?.deviceType = deviceType
        }
        notifyDataSetChanged()
    }

    override fun sonActivityOnResume() {
        // The bean is reloaded from BleUtils.correspondBleList first, so the limit check and
        // device type use the latest stored settings.
        notifyDataSetChanged()
        this@BaseControlActivity.controlFragment = supportFragmentManager.findFragmentById(R.id.fragmentControl)
                as ControlFragment

        // When the stored limits fail the check, the fragment stops receiving touches and shows
        // position 0.
        if (!MyBleConfigInspect.limitInspect(this@BaseControlActivity.bleSetNormalBean)) {
            val hStr = getString(R.string.limitPositionErr)
            val toast = Toast.makeText(this@BaseControlActivity, hStr, Toast.LENGTH_SHORT)
            toast.show()
            this@BaseControlActivity.controlFragment?.let {
                unregisterMyOnTouchListener(it.onTouchEventListener)
                it.notifyDeviceUi(0)
            }
        } else {
            this@BaseControlActivity.controlFragment?.let {
                registerMyOnTouchListener(it.onTouchEventListener)
            }
        }
        bleSetNormalBean?.apply {
            this@BaseControlActivity.controlFragment?.deviceType = deviceType
        }

        // The !! relies on the fragment having been found just above; the ?. only guards the
        // receiver.
        controlFragment?.notifyDeviceUi(this@BaseControlActivity.controlFragment!!.currentProgress)
    }


    /**
     * 初始化数据
     */
    fun notifyDataSetChanged() {
        // Looks up the stored entry whose MAC matches the bleDeviceMac extra in the shared
        // BleUtils.correspondBleList; a null result means nothing is stored for this device.
        bleSetNormalBean = BleSetNormalBean.findBleDeviceBean(
                intent.getStringExtra("bleDeviceMac")
                , BleUtils.correspondBleList)?.bleSetNormalBean

        if (bleSetNormalBean == null) {
            val hStr = getString(R.string.connectErr_2)
            Toast.makeText(this@BaseControlActivity
                    , hStr
                    , Toast.LENGTH_SHORT)
                    .show()

            // finish only schedules closing, so code after this call still runs with
            // bleSetNormalBean null.
            this@BaseControlActivity.finish()
        }
    }
}

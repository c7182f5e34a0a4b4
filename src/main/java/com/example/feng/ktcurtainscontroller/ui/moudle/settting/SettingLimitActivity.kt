/*
 * Drives the device's limit-setting mode for the top or bottom limit, as chosen by the intent. On
 * entry it tells the device to enter limit setting. Press and release on the stop, close and open
 * buttons then send control bytes so the user can move the curtain to the wanted spot. Save marks
 * the limit done in bleSetNormalBean and sends the save command, and back sends the exit command.
 * Acknowledgement events from EventBus either reset or drive a bounded resend of the last control
 * byte.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseSettingActivity
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.event.BleSendRequestEvent
import com.example.feng.ktcurtainscontroller.remote.Contact

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SettingLimitActivity : BaseSettingActivity() {
    companion object {
        /**
         * top and bottom are also the mode values passed to sendLimitStateOrResetCommand.
         */
        const val top = 0
        const val bottom = 1
    }

    /**
     * Press and release times of the last control touch, used for the 1500 ms hold check.
     */
    var beginTime = 0L
    var endTime = 0L

    /**
     * Control byte picked on the last press; onEvent resends it after a failed acknowledgement.
     */
    var tempSendByte = 0xff.toByte()

    /**
     * Resends made since the last successful acknowledgement, capped at 3.
     */
    var againSendNumber = 0

    var mode = bottom

    override fun init() {
        super.init()
        // Replaces the field's initial bottom; with no limitMode extra the screen works on the top
        // limit.
        mode = intent.getIntExtra("limitMode", top)
    }

    override fun getSetLayoutId(): Int = R.layout.activity_setting_limit
    override fun initView() {
        super.initView()
        // Any unknown device type falls back to the baiye image.
        val deviceImgRes = when (bleSetNormalBean.deviceType) {
            Contact.baiye_TYPE -> R.mipmap.device_type_baiye
            Contact.chuizhi_TYPE -> R.mipmap.device_type_chuizhi
            Contact.fengchao_TYPE -> R.mipmap.device_type_fengchao
            Contact.xianggelila_TYPE -> R.mipmap.device_type_xianggelila
            Contact.juanlian_TYPE -> R.mipmap.device_type_juanlian
            Contact.rousha_TYPE -> R.mipmap.device_type_rousha
            else -> R.mipmap.device_type_baiye
        }
        findViewById<ImageView>(R.id.ivDeviceType).setImageResource(deviceImgRes)
        //控制键触摸事件
        onControlViewTouch(listOf<ImageView>(
                findViewById<ImageView>(R.id.ivStop),
                findViewById<ImageView>(R.id.ivClose),
                findViewById<ImageView>(R.id.ivOpen))
        )
        // 通知进入设置上下限状态
        AgreementCommand.sendLimitStateOrResetCommand(Contact.command_Send_Content_initLimit,
                mode, bleSetNormalBean.bleDevice, false)
    }

    override fun initToolbar() {
        super.initToolbar()
        findViewById<ImageView>(R.id.ivRight).visibility = View.GONE
        findViewById<TextView>(R.id.tvRight).text = getString(R.string.save)
        when (mode) {
            top -> {
                findViewById<TextView>(R.id.tvTitle).text = getString(R.string.settingTop)
            }
            bottom -> {
                findViewById<TextView>(R.id.tvTitle).text = getString(R.string.settingBottom)
            }
        }
        findViewById<TextView>(R.id.tvRight).setOnClickListener {

            when (mode) {
                top -> {
                    bleSetNormalBean.topLimitIsOk = true
                }
                bottom -> {
                    bleSetNormalBean.bottomLimitIsOk = true
                }
            }
            // 保存设置上下限位置
            AgreementCommand.sendLimitStateOrResetCommand(Contact.command_Send_Content_saveLimit,
                    mode, bleSetNormalBean.bleDevice, false)
        }
        findViewById<RelativeLayout>(R.id.rlLeftButton).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Both the system back key and the toolbar left button land here, so the device is told to
     * leave limit setting before the screen closes; the exit command passes 0 for the mode.
     */
    override fun onBackPressed() {
        // 退出设置上下限状态
        AgreementCommand.sendLimitStateOrResetCommand(Contact.conmmand_Send_Content_exitLimit,
                0, bleSetNormalBean.bleDevice, false)
        super.onBackPressed()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun onControlViewTouch(viewList: List<View>) {
        viewList.forEach {
            it.setOnTouchListener { view, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        beginTime = System.currentTimeMillis()
                        tempSendByte = when (it.id) {
                            R.id.ivStop -> Contact.command_Send_Content_Control_Stop
                            R.id.ivClose -> Contact.command_Send_Content_Control_Close
                            R.id.ivOpen -> Contact.command_Send_Content_Control_Open
                            else -> 0xff.toByte()
                        }
                        AgreementCommand.sendControlCommand(bleSetNormalBean.bleDevice, tempSendByte)
                    }
                    MotionEvent.ACTION_UP -> {
                        endTime = System.currentTimeMillis()
                        if (endTime - beginTime > 1500) {
                            return@setOnTouchListener false
                        }
                        when (it.id) {
                            R.id.ivClose, R.id.ivOpen -> {
                                AgreementCommand.sendControlCommand(bleSetNormalBean.bleDevice, Contact.command_Send_Content_Control_Stop)
                            }
                        }
                    }
                }
                // Returning false leaves every event unconsumed, so the view's own touch handling
                // still runs.
                return@setOnTouchListener false
            }
        }
    }

    /**
     * Delivered on the main thread, the same thread where the touch listener sets tempSendByte.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(bleSendRequestEvent: BleSendRequestEvent) {
        // Only events for this screen's device are handled, and only request type 0x0a counts as
        // an acknowledgement.
        if (bleSetNormalBean.bleDevice.mac != bleSendRequestEvent.bleDevice.mac) {
            return
        }
        if (bleSendRequestEvent.requestType == 0x0a.toByte()) {
            // 应答返回
            if (bleSendRequestEvent.isOk) {
                againSendNumber = 0
                return
            }
            // 应答失败
            if (againSendNumber >= 3) {
                return
            }
            againSendNumber++
            AgreementCommand.sendControlCommand(bleSetNormalBean.bleDevice, tempSendByte)
        }
    }

}

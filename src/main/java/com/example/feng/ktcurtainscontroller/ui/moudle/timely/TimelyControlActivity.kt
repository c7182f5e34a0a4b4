/*
 * Drives one BLE curtain device from a single screen. On start it asks for the battery level,
 * wires the slider fragment and the open, close and stop buttons to control commands, and shows
 * the battery and connection state. EventBus handlers receive send results, position changes,
 * battery reports and connection changes, and each ignores events whose MAC differs from the one
 * in bleSetNormalBean. Handlers run only between register in initView and unregister in
 * sonActivityOnDestroy. tempSendByte is shared by the touch handler and the retry path, so a retry
 * resends the command of the last pressed button.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.timely

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseControlActivity
import com.example.feng.ktcurtainscontroller.bean.BleElectricEvent
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.bean.PasswordEvent
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.event.BleDeviceMoveEvent
import com.example.feng.ktcurtainscontroller.event.BleSendRequestEvent
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.MainSettingActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivityForResult

/**
 * @Description 定时控制
 */
class TimelyControlActivity : BaseControlActivity() {


    /** 开始时间 */
    var beginTime = 0L

    /** 结束时间 */
    var endTime = 0L

    /** 当前点击的按钮 */
    var tempSendByte :Byte = 0XFF.toByte()

    /**
     * True while the device is reported connected and false after a Disconnect state; the settings
     * icon checks it before doing anything.
     */
    var deviceState: Boolean = true


    /**
     * Request code that onActivityResult uses to recognise results coming back from
     * MainSettingActivity.
     */
    val mainSettingActivity_REQUEST = 0X0EC8


    override fun getSetLayoutId(): Int = R.layout.activity_timely_control

    override fun initToolbar() {
        super.initToolbar()
        findViewById<ImageView>(R.id.ivRight).setImageResource(R.mipmap.icon_set)
        findViewById<ImageView>(R.id.ivRight).setOnClickListener {
            // While disconnected the icon does nothing: no settings query is sent and no screen
            // opens.
            if (!deviceState) return@setOnClickListener
            //-----------发送查询设置信息指令----------//
            val findBleDeviceBean = BleSetNormalBean.findBleDeviceBean(bleSetNormalBean!!.bleDevice.mac, BleUtils.correspondBleList)
            // The query goes only to a device found in BleUtils.correspondBleList by MAC, but the
            // settings screen opens either way.
            if (findBleDeviceBean != null) {
                AgreementCommand.sendFindSetCommand(findBleDeviceBean.bleDevice)
            }
            // Passes the device MAC and the current title text as extras to the settings screen.
            startActivityForResult<MainSettingActivity>(mainSettingActivity_REQUEST,
                    "bleDeviceMac" to bleSetNormalBean!!.bleDevice.mac,
                    "lastActivity" to findViewById<TextView>(R.id.tvTitle).text.toString()
            )
        }
        //------------- 如果是定时控制的话 就要隐藏掉确定按钮------------//
        findViewById<TextView>(R.id.tvRight).visibility = View.GONE
    }

    override fun initView() {
        super.initView()
        // Registered before any command is sent, so replies to the battery query below can reach
        // onEvent.
        EventBus.getDefault().register(this)
        //-----------发送查询电量指令----------//
        AgreementCommand.sendFindElectricCommand(bleSetNormalBean!!.bleDevice)

        /** 滑动完成的回调 */
        controlFragment?.onTouchEndListener = {
            AgreementCommand.sendControlPercentCommand(bleSetNormalBean!!.bleDevice, it)
        }
        // Places the slider at the stored percent position; BleDeviceMoveEvent updates move it
        // later.
        controlFragment?.notifyDeviceUi(bleSetNormalBean!!.devicePercentPosition)
        //------------设备直接触摸控制监听---------//
        onControlViewTouch(listOf(findViewById<ImageView>(R.id.ivStop), findViewById<ImageView>(R.id.ivClose), findViewById<ImageView>(R.id.ivOpen)))
        // Draws the stored battery value and assumes a connected state until a PasswordEvent
        // reports otherwise.
        notifyElectrc()
        notifyCurrentState(PasswordEvent.DirectionSuccese)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            mainSettingActivity_REQUEST -> {
                if (resultCode == Activity.RESULT_OK) {
                    // RESULT_OK from settings also closes this screen; any other result keeps it
                    // open.
                    finish()
                }
            }
        }
    }

    override fun sonActivityOnDestroy() {
        super.sonActivityOnDestroy()
        // Pairs with the register call in initView, so no events reach this screen after it is
        // destroyed.
        EventBus.getDefault().unregister(this)
    }

    /**
     * 对点击的开关进行监听
     */
    private fun onControlViewTouch(viewList: List<View>) {
        // Pressing a button records the time, picks the command byte by view id and sends it. On
        // release, only when operationSwitch is 1, a press of at most 1500 ms on open or close is
        // followed by a stop. For example, press at 0 ms and release at 1200 ms sends stop, while
        // release at 1600 ms sends nothing, so the motor keeps running. Releasing the stop button
        // never sends a second command.
        viewList.forEach { view ->
            view.setOnTouchListener { _, event ->
                when (event.action) {
                //--------------按下---------------//
                    MotionEvent.ACTION_DOWN -> {
                        this.beginTime = System.currentTimeMillis()
                        when (view.id) {
                        //--------------------开---------------------//
                            R.id.ivOpen -> {
                                tempSendByte = Contact.command_Send_Content_Control_Open
                            }
                        //--------------------关---------------------//
                            R.id.ivClose -> {
                                tempSendByte = Contact.command_Send_Content_Control_Close
                            }
                        //--------------------正在停止---------------------//
                            R.id.ivStop -> {
                                tempSendByte = Contact.command_Send_Content_Control_Stop
                            }
                        }
                        //-----------------正在发送按下命令----------------/
                        AgreementCommand.sendControlCommand(bleSetNormalBean!!.bleDevice,tempSendByte)
                    }

                //------------------抬起----------------//
                    MotionEvent.ACTION_UP -> {
                        //------------点动模式下----------//
                        if (bleSetNormalBean!!.operationSwitch == 1) {
                            endTime = System.currentTimeMillis()
                            // A hold longer than 1500 ms leaves the curtain moving after release.
                            if ((endTime - beginTime) > 1500) {
                                return@setOnTouchListener false
                            }
                            when (view.id) {
                            //--------------------正在停止---------------------//
                                R.id.ivOpen,R.id.ivClose -> {
                                    AgreementCommand.sendControlCommand( bleSetNormalBean!!.bleDevice,Contact.command_Send_Content_Control_Stop )
                                }
                            }
                        }
                    }
                }
                // Returning false leaves the touch unconsumed, for both press and release.
                false

            }


        }

    }

    /**
     * Number of failed control sends in a row; it goes back to 0 after any success.
     */
    var againSendNumber: Int = 0

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(bleSendRequestEvent: BleSendRequestEvent) {
        // Results for other devices are ignored.
        if (bleSetNormalBean?.bleDevice?.mac != bleSendRequestEvent.bleDevice.mac) return
        when (bleSendRequestEvent.requestType) {
        //-----------------控制窗帘----------------//
            10.toByte() -> {
                // Only request type 10 is handled. Because the check runs before the increment,
                // counts 0 through 3 each allow a resend, so up to four resends follow a chain of
                // failures. Each resend uses tempSendByte, the last button command, and never the
                // slider percent.
                if (bleSendRequestEvent.isOk) {
                    //--------------------如果成功了 要把失败的次数设置为0----------------//
                    againSendNumber = 0
                } else if (againSendNumber <= 3) {
                    //--------------------如果失败了 要再次进行发送---------------//
                    againSendNumber++
                    AgreementCommand.sendControlCommand(bleSetNormalBean!!.bleDevice,tempSendByte)
                }
            }
        }
    }

    /**
     * 设备移动的监听
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(bleDeviceMoveEvent: BleDeviceMoveEvent) {

        if (bleDeviceMoveEvent.bleDevice.mac != bleSetNormalBean?.bleDevice?.mac) return
        // Moves the slider to the position reported by the device.
        controlFragment?.notifyDeviceUi(bleDeviceMoveEvent.newDevicePosition)

    }
    /**
     * 收到电量信息时更新电量显示
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(bleElectricEvent: BleElectricEvent) {
        if (bleSetNormalBean?.bleDevice?.mac != bleElectricEvent.bleDevice.mac) return
        // Stores the level in the shared bean before redrawing, because notifyElectrc reads it
        // from there.
        bleSetNormalBean?.deviceElectric = bleElectricEvent.electric
        notifyElectrc()
    }

    /**
     * 连接状态的监听
     * 1是已连接 5是断开连接
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("SetTextI18n")
    fun onEvent(passwordEvent: PasswordEvent) {
        if (bleSetNormalBean?.bleDevice?.mac != passwordEvent.bleDevice.mac) return
        // Only the connected and disconnected states change the screen, as handled in
        // notifyCurrentState.
        notifyCurrentState(passwordEvent.passwordState)
    }

    @SuppressLint("SetTextI18n")
    fun notifyElectrc() {
        // Builds the label, a colon and the stored level followed by a percent sign, for example
        // "Battery:80%" when the level is 80.
        findViewById<TextView>(R.id.tvElectric).text = "${getString(R.string.electric)}:${bleSetNormalBean?.deviceElectric}%"
    }

    /**
     * 更新当前的控制按钮的显示
     */
    @SuppressLint("SetTextI18n")
    fun notifyCurrentState(passwordState: Int) {
        // Any other state leaves both deviceState and the text unchanged.
        when (passwordState) {
            PasswordEvent.DirectionSuccese -> {
                this.deviceState = true
                findViewById<TextView>(R.id.tvState).text = "${getString(R.string.currentState)}${getString(R.string.connected)}"
            }
            PasswordEvent.Disconnect -> {
                this.deviceState = false
                findViewById<TextView>(R.id.tvState).text = "${getString(R.string.currentState)}:${getString(R.string.disconnect)}"
            }
        }

    }

}

/*
 * Keeps one Android service that owns the BLE stack. Its onCreate sets up the BLE manager, a
 * Bluetooth on/off receiver and EventBus subscriptions, and onDestroy tears them down. Connection
 * progress arrives as ScanEvent and BleConfigSetEvent on the main thread and is turned into
 * PasswordEvent posts and device commands. An 8-second Handler message keyed by each device's MAC
 * closes a connection whose password step has not completed, and success, failure or disconnect
 * cancels it. Callers use start() to run code once the service exists, or bind to reach it through
 * the binder.
 */
package com.example.feng.ktcurtainscontroller.service

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.util.Log

import com.clj.fastble.BleManager
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.bean.PasswordEvent
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.ble.Bletools
import com.example.feng.ktcurtainscontroller.callback.MyBleConnectCallbackImpl
import com.example.feng.ktcurtainscontroller.event.BleConfigSetEvent
import com.example.feng.ktcurtainscontroller.event.ScanEvent
import com.example.feng.ktcurtainscontroller.receiver.BleSwitchStateBroadcast
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.tool.SqlTools

import java.util.UUID

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startService
import org.jetbrains.anko.toast

class BluetoothService :Service(),BleSwitchStateBroadcast.OnBleSwitchChangeListener,Handler.Callback {

    companion object {
        /**
         * In milliseconds: 8 * 1000 = 8000, the delay before an unanswered connection is closed by
         * handleMessage.
         */
        val Connected_TimeOut: Long = 8 * 1000 //连接session失效时间
        var instance: BluetoothService? = null //为了确保单个
        private var startedCallback: () -> Unit = {}

        /**
         * If the service already exists, the callback runs at once. Otherwise it is chained onto
         * startedCallback and the service is started, so onCreate runs it later.
         */
        fun start(context: Context, started: () -> Unit = {}) {
            if (instance != null) {
                synchronized(this) {
                    if (instance == null)
                        instance = BluetoothService()
                }
                started()
            } else {
                // Kept until onCreate runs, because the service does not exist until the system
                // creates it. Callers waiting together are all run.
                val waiting = startedCallback
                // Wraps the previous chain so earlier callbacks run first, in the order start()
                // was called.
                startedCallback = { waiting(); started() }
                context.startService<BluetoothService>()
            }
        }
    }

    /**
     * Only STATE_ON is handled, and it starts a new scan when Bluetooth comes back on. Every other
     * state is ignored.
     */
    override fun onBleSwitchChange(changeCode: Int) {
        when (changeCode) {
        //蓝牙启动
            BluetoothAdapter.STATE_ON -> {
                bleUtils.againScan()

            }
        }
    }

    var bleSwitchStateBroadcast: BleSwitchStateBroadcast? = null

    private val mHandler: Handler = Handler(this)

    var mBinder: BluetoothBinder = BluetoothBinder()

    val bleUtils: BleUtils by lazy {
        BleUtils()
    }
    override fun onCreate() {
        //将instance标记为自己
        instance = this

        // Runs the callbacks stored by start() once the service exists, then forgets them; instance
        // is set first so the callbacks can use it.
        startedCallback.invoke()
        startedCallback = {}
        //初始化Ble相关
        BleManager.getInstance().init(this.application)
        //注册蓝牙状态改变广播
        bleSwitchStateBroadcast = BleSwitchStateBroadcast.registerReceiver(this, this)
        //注册eventbus
        EventBus.getDefault().register(this)

        // Configures scanning with the RX service UUID as the only entry of the UUID array, set
        // before scan() is called below.
        bleUtils.setting(
                null,
                null,
                arrayOf(UUID.fromString(Contact.RX_SERVICE_UUID)),
                false,
                -1
        )
        //判断当前蓝牙是否开启
        if (bleUtils.isSupportBle() && bleUtils.isOpenAndopenBle(this)) {
            bleUtils.scan()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(bleSwitchStateBroadcast)
        EventBus.getDefault().unregister(this)
        // Pending timeouts and time commands die with the service.
        mHandler.removeCallbacksAndMessages(null)
        instance = null
    }

    override fun onBind(intent: Intent): IBinder? = mBinder

    override fun onUnbind(intent: Intent): Boolean {
        return super.onUnbind(intent)
    }

    /**
     * Returns the outer service itself, so a bound client in the same process calls its methods
     * directly.
     */
    inner class BluetoothBinder : Binder() {
        fun getService(): BluetoothService {
            return this@BluetoothService
        }
    }

    /**
     * 关闭服务
     */
    fun closeServiceSelf() {
        // Clears instance first so that a later start() starts a fresh service instead of reusing
        // this one. It then cancels scanning and calls closeAndClean before stopSelf.
        instance = null
        bleUtils.cancelScan()
        bleUtils.closeAndClean()
        stopSelf()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(scanEvent: ScanEvent) {
        when (scanEvent.type) {
        //重新连接
            MyBleConnectCallbackImpl.SERVICES_DISCOVERED -> {
                scanEvent.device?.let {
                    // A saved record for this MAC holds a password, which is sent at once. Because
                    // apply returns the record, the elvis branch runs only when no record exists,
                    // and then a PasswordInput event asks for a password.
                    SqlTools.findSaveBleDevice(this@BluetoothService, it.mac)?.apply {
                        //主动进行密码认证
                        AgreementCommand.sendPasswordCommand(
                                this@BluetoothService,
                                it,
                                this.blePassword
                        )
                    }
                            //通过缓存获取设备为空,说明密码不存在
                            ?: EventBus.getDefault().post(PasswordEvent(it, PasswordEvent.PasswordInput))
                }
            }
        //连接失败
            MyBleConnectCallbackImpl.CONNECT_FAIL -> {
                scanEvent.device?.apply {
                    // Drops the pending 8-second timeout for this device, since the connection
                    // attempt has already ended.
                    mHandler.removeMessages(this.mac.stringToInt())

                    toast(getString(R.string.connect_failure)).show()
                    //密码错误(连接失败)
                    EventBus.getDefault().post(PasswordEvent(this@apply, PasswordEvent.Failure))
                }
            }
        //连接断开
            MyBleConnectCallbackImpl.DISCONNECTED -> {
                scanEvent.device
                        ?.let {
                            // The same timeout cancellation as for a failed connection, done
                            // before the disconnect is reported.
                            mHandler.removeMessages(it.mac.stringToInt())
                            //连接断开
                            EventBus.getDefault().post(PasswordEvent(it, PasswordEvent.Disconnect))
                        }
            }
        //扫描中
            MyBleConnectCallbackImpl.SCANNING -> {
                when (scanEvent.msg) {
                    // Only devices that are already saved get a timeout. Other scan messages are
                    // ignored here.
                    MyBleConnectCallbackImpl.scan_is_saved -> {
                        scanEvent.device?.apply {
                            this@BluetoothService.sendDelayDisconnectMessage(
                                    this.mac
                            )
                        }
                    }
                }
            }
        }


    }

    /**
     * 密码认证成功,发送连接命令,后进行下一步新增或直接进行连接
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(bleConfigSetEvent: BleConfigSetEvent) {
        // The password was accepted, so this device's timeout is removed and handleMessage will
        // not close it.
        mHandler.removeMessages(bleConfigSetEvent.bleDevice.mac.stringToInt())
        //密码验证正确(连接成功)
        EventBus.getDefault()
                .post(PasswordEvent(bleConfigSetEvent.bleDevice, PasswordEvent.DirectionSuccese))
        //发送查询命令,后进行信息刷新
        AgreementCommand.sendBleCommandNotHandshake(
                bleConfigSetEvent.bleDevice,
                Contact.command_Head_Type_Setting_findAll,
                byteArrayOf(Contact.command_content_Type_Setting_findAll),
                true
        )
        //间隔一百毫秒后发送校验时间
        mHandler.postDelayed(
                {
                    // Runs 100 ms after the findAll query is sent. The Runnable is run by the
                    // Handler directly rather than through handleMessage, and
                    // removeCallbacksAndMessages in onDestroy drops it if it is still pending.
                    AgreementCommand.sendCurrentTimeCommand(
                            bleConfigSetEvent.bleDevice
                    )
                },
                100
        )

    }

    /**
     * 发送延时消息 如果连接8秒内没回复则主动断开连接
     */
    private fun sendDelayDisconnectMessage(mac: String) {
        //发送8秒连接超时消息
        val message = Message.obtain().apply {
            // Both what and obj carry the MAC, so handleMessage can check that they belong
            // together.
            this.what = mac.stringToInt()
            this.obj = mac
        }
        // Any earlier timeout for the same MAC is removed first, so repeated scan hits restart the
        // 8-second window instead of stacking messages.
        mHandler.removeMessages(mac.stringToInt())
        mHandler.sendMessageDelayed(message, Connected_TimeOut)
    }

    /**
     * Turns a MAC into the integer used as the Handler message "what" (its last four bytes), so each
     * device gets its own timeout message that can be cancelled by that MAC alone.
     */
    private fun String.stringToInt(): Int = this.replace(":", "").toLong(16).toInt()

    /**
     * 处理 message
     */
    override fun handleMessage(msg: Message?): Boolean {
        msg?.apply {
            // For example, "AA:BB:CC:DD:EE:FF" parses to 0xAABBCCDDEEFF, and toInt keeps
            // 0xCCDDEEFF. The connection is closed only when what equals that value for the MAC in
            // obj.
            if (this.what == (this.obj as String).stringToInt()) {
                Bletools.closeConnect(this.obj as String)
                Log.i("Service", "message没收到回复,自动断开连接")
                return true
            }
        }
        // Returning false lets the Handler fall back to its own handleMessage for any message not
        // matched above.
        return false
    }
}

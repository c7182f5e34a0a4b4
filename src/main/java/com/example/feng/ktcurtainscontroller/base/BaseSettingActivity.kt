/*
 * Base for setting screens that react to device replies. It reads the BleSetNormalBean and an
 * expected command type from intent extras. It subscribes to EventBus from onCreate to onDestroy
 * and, on the main thread, handles NotifyDeviceRequestEvent only for the same device MAC.
 * Limit/reset replies go to limitSettingImpl. Other replies whose type matches activitySetType
 * either store the bean in BleUtils.correspondBleList and close, or show an error toast. Unlike
 * BaseActivity, it extends AppCompatActivity directly and has no sonActivity hooks.
 */
package com.example.feng.ktcurtainscontroller.base

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import com.evnovio.kutil.AppManager
import com.evnovio.kutil.log
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.event.NotifyDeviceRequestEvent
import com.example.feng.ktcurtainscontroller.remote.Contact

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 设置基类
 */
abstract class BaseSettingActivity : AppCompatActivity() {

    val bleSetNormalBean: BleSetNormalBean by lazy {
        // Throws on first access if the bleSetNormalBean extra is absent; onEvent reads it for
        // every incoming event.
        return@lazy intent.getParcelableExtra<BleSetNormalBean>("bleSetNormalBean")!!
    }
    /**
     * Defaults to -1 when the activitySetType extra is missing.
     */
    val activitySetType: Byte by lazy { return@lazy intent.getByteExtra("activitySetType", (-1).toByte()) }

    abstract fun getSetLayoutId(): Int
    val activity_Tag: String by lazy { javaClass.simpleName }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getSetLayoutId())
        AppManager.getAppManager().addActivity(this)
        // Registration spans onCreate to onDestroy, so replies are still handled while the
        // activity is paused or stopped.
        EventBus.getDefault().register(this)

        log(this, activity_Tag)
        init()
        initData()
        initToolbar()
        initView()
    }

    protected open fun init() {}


    protected open fun onActivityDestroy() {}

    protected open fun initView() {}

    protected fun initData() {}

    protected open fun initToolbar() {}

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        onActivityDestroy()

        AppManager.getAppManager().finishActivity(this)

        EventBus.getDefault().unregister(this)
    }

    /**
     * notify request sending result event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(notifyDeviceRequestEvent: NotifyDeviceRequestEvent) {
        // Replies for any other device are ignored.
        if (notifyDeviceRequestEvent.bleDevice.mac != bleSetNormalBean.bleDevice.mac) return
        // data[1] is read as the command type and data[3] as the result code; a reply shorter than
        // four bytes makes the indexing throw.
        if (notifyDeviceRequestEvent.data[1] == activitySetType) {//指令符合
            // This call is reached only when activitySetType matches, so limit replies are handled
            // only on screens whose type is the limit/reset type.
            if (limitSettingImpl(notifyDeviceRequestEvent.data)) return
            when (notifyDeviceRequestEvent.data[3]) {
                Contact.command_Notify_Content_Succese -> {
                    // On success the edited bean adds or replaces the stored entry for this device
                    // before the screen closes.
                    BleSetNormalBean.addOrUpdataBleDeviceBean(BleUtils.correspondBleList, bleSetNormalBean)

                    finish()
                }
                Contact.command_Notify_Content_Failure -> {
                    val hStr = getString(R.string.error_Hint1)
                    val toast = Toast.makeText(this@BaseSettingActivity
                            , hStr
                            , Toast.LENGTH_SHORT)
                    toast.show()

                    toast.show()

                }
            }
        }
    }

    /**
     * 限位设置公共处理
     * @return boolean:是否拦截相关事件 --如果是限位相关事件,则无需再做处理
     */
    fun limitSettingImpl(data: ByteArray): Boolean {
        // Returns true for every limit/reset reply, including result codes not listed below, so
        // the caller never processes them further.
        if (data[1] == Contact.command_Head_Type_LimitOrReset) {//限位
            when (data[3]) {
                // Login success only consumes the event and leaves the screen open.
                Contact.command_Notify_Content_Limit_Set_Login -> {//登陆成功

                }
                Contact.command_Notify_Content_Limit_Set_Succese -> {
                    BleSetNormalBean.addOrUpdataBleDeviceBean(BleUtils.correspondBleList, bleSetNormalBean)

                    finish()

                }
                // Failure and timeout both show a toast and close the screen without saving the
                // bean.
                Contact.command_Notify_Content_Limit_Set_Failure -> {
                    val hStr = getString(R.string.limitErr2)
                    Toast.makeText(this@BaseSettingActivity
                            , hStr
                            , Toast.LENGTH_SHORT)
                            .show()

                    finish()

                }
                Contact.command_Notify_Content_Limit_Set_TimeOut -> {
                    val hStr = getString(R.string.limitErr)
                    Toast.makeText(this@BaseSettingActivity
                            , hStr
                            , Toast.LENGTH_SHORT)
                            .show()

                    finish()
                }


            }
            return true
        }
        return false
    }


}

/*
 * Shows a guide image for the device language, then, when the user taps agree, reconnects to the
 * BLE device whose MAC came in the "bleDeviceMac" extra while a non-cancelable progress dialog
 * waits. Connection results arrive as PasswordEvent posts on EventBus, which is registered in init
 * and unregistered in onDestroy. On success it opens MainSettingActivity and finishes with
 * RESULT_OK, on failure it only closes the dialog, and both password states open a password dialog
 * that can start the wait again. A delayed handler message is the timeout, and each event branch
 * dismisses the dialog and removes that message.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.timely

import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.Toast
import com.evnovio.kutil.AppManager
import com.evnovio.kutil.view.LProgressDialog
import com.clj.fastble.data.BleDevice
import com.davemorrissey.labs.subscaleview.ImageSource
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseActivity
import com.example.feng.ktcurtainscontroller.bean.BleSaveBean
import com.example.feng.ktcurtainscontroller.bean.PasswordEvent
import com.example.feng.ktcurtainscontroller.ble.Bletools
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.service.BluetoothService
import com.example.feng.ktcurtainscontroller.tool.MyDialogTool
import com.example.feng.ktcurtainscontroller.tool.SqlTools
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.MainSettingActivity
import kotlinx.android.synthetic.main.activity_guide.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import java.util.Locale

class GuidePagerActivity : BaseActivity(), Handler.Callback {

    /**
     * what code of the timeout message that handleMessage reacts to.
     */
    val ProgressDialog_Dismiss = 1

    private var bleSaveBean: BleSaveBean? = null

    /**
     * Built with this activity as its Handler.Callback, so the delayed timeout message is
     * delivered to handleMessage.
     */
    val handler : Handler by lazy { Handler(this) }

    val progressbar: LProgressDialog by lazy { LProgressDialog(this) {
    }
    }

    val bleDeviceMac: String by lazy { intent.getStringExtra("bleDeviceMac") }

    override fun getSetLayoutId(): Int {
        return R.layout.activity_guide
    }

    override fun init() {
        super.init()
        EventBus.getDefault().register(this)
    }

    /**
     * Removing any pending timeout before sending a new one keeps one countdown at a time, so
     * calling again restarts it. The MAC travels in msg.obj so the timeout closes that device.
     */
    fun showProgressBar(mac: String){
        progressbar.show()

        val message = Message.obtain()
        message.what = ProgressDialog_Dismiss
        message.obj = mac
        handler.removeMessages(ProgressDialog_Dismiss)
        handler.sendMessageDelayed(message, BluetoothService.Connected_TimeOut)
    }

    override fun initView() {
        super.initView()
        // Languages other than "zh" and "en" get no image set.
        when(Locale.getDefault().language){
            "zh" ->{
                ivGuide.setImage(ImageSource.asset("back_guide_zh.png"))
            }
            "en" ->{
                ivGuide.setImage(ImageSource.asset("back_guide_en.png"))
            }
        }

        tvTitle.text = title.toString()

        ivRight.visibility = View.GONE

        rlLeftButton.setOnClickListener { finish() }

        progressbar.setCancelable(false)
        progressbar.setMessage(getString(R.string.connecting))

        tvAgree.setOnClickListener {
            showProgressBar(bleDeviceMac)
            Bletools.closeConnect(bleDeviceMac)
            BluetoothService.instance?.bleUtils?.connect(bleDeviceMac)
        }
        bleSaveBean = SqlTools.findSaveBleDevice(applicationContext, bleDeviceMac)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(passwordEvent: PasswordEvent){
        if(bleDeviceMac != passwordEvent.bleDevice.mac) return

        // Ignored unless AppManager's current activity has this activity's class name.
        if(this.localClassName != AppManager.getAppManager().currentActivity().localClassName) return

        when(passwordEvent.passwordState){
            PasswordEvent.DirectionSuccese ->{//连接成功
                progressDismissAndRemoveMessage()
                // The activity title is passed on as "lastActivity" along with the device MAC.
                startActivity<MainSettingActivity>(
                        Pair("lastActivity" , title),
                        Pair("bleDeviceMac" , bleDeviceMac))
                setResult(RESULT_OK)
                finish()
            }
            PasswordEvent.Failure -> {//连接失败
                progressDismissAndRemoveMessage()
            }
            PasswordEvent.PasswordError -> {//密码错误
                progressDismissAndRemoveMessage()
                val toast = Toast.makeText(this,
                        "${passwordEvent.bleDevice.name}:${getString(R.string.passwordErr)}", Toast.LENGTH_SHORT)
                toast.show()
                showPasswordDialog(this,passwordEvent.bleDevice)
            }
            PasswordEvent.PasswordInput ->{//输入密码
                progressDismissAndRemoveMessage()
                val toast = Toast.makeText(this,
                        "${passwordEvent.bleDevice.name}:${getString(R.string.passwordTitle)}", Toast.LENGTH_SHORT)
                toast.show()
                toast.show()
                showPasswordDialog(this,passwordEvent.bleDevice)
            }
        }
    }

    /**
     * Removing the message as well stops a pending timeout from closing a connection that has
     * already reported a result.
     */
    private fun progressDismissAndRemoveMessage(){
        progressbar.dismiss()
        handler.removeMessages(ProgressDialog_Dismiss)
    }

    /**
     * The lambda shows the progress dialog again and restarts the timeout for this device whenever
     * MyDialogTool invokes it.
     */
    private fun showPasswordDialog(context: Context, bleDevice: BleDevice){
        MyDialogTool.showInputPasswordInputDialog(context, bleDevice,
                {
                    showProgressBar(bleDevice.mac)
                }, Contact.command_Head_Type_PassWord,false).show()
    }

    override fun handleMessage(msg: Message?): Boolean {
        if(msg == null) return false
        when(msg.what){
            ProgressDialog_Dismiss ->{
                val mac = msg.obj as String
                // The dialog is only still showing if no PasswordEvent arrived first; otherwise
                // the message does nothing.
                if(progressbar.isShowing){
                    Bletools.closeConnect(mac)
                    Log.i("GuideActivity","连接超时,自动断开连接")
                    progressbar.dismiss()
                    Toast.makeText(this,getString(R.string.progressErr),Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Returning false lets the Handler run its own handleMessage as well.
        return false
    }
}

/*
 * Settings screen for one Bluetooth curtain device, held in bleSetNormalBean, whose rows show the
 * device's current state and open sub-screens or dialogs when tapped. initView labels every row
 * and binds its click handler, while each resume calls notifyUIDataSetChanged to refill the state
 * labels and rebind the season and timing rows. A rename is two-step: the name goes into
 * tempNewName and is sent to the device, and onEvent applies it only when the device's
 * notification reports success. Reset and delete change the shared BleUtils.correspondBleList or
 * the database and then close the screen. Notifications arrive through EventBus, which is
 * registered in init and unregistered in onDestroy.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting

import android.annotation.SuppressLint
import android.app.Activity
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.TextView

import com.evnovio.kutil.view.DialogTools
import com.evnovio.kutil.view.TwoEditDialog
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseReceiveSettingActivity
import com.example.feng.ktcurtainscontroller.bean.BleSaveBean
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.event.NotifyDeviceRequestEvent
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.service.BluetoothService
import com.example.feng.ktcurtainscontroller.sqlite.DAO.factory.BleDAOFactory
import com.example.feng.ktcurtainscontroller.tool.MyBleConfigInspect
import com.example.feng.ktcurtainscontroller.tool.MyDialogTool
import com.example.feng.ktcurtainscontroller.tool.MyTimeSetTool
import com.example.feng.ktcurtainscontroller.tool.SqlTools
import com.example.feng.ktcurtainscontroller.tool.TextTool
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.season.SettingSeasonSwitchActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.timing.SettingTimingListActivity

import java.nio.charset.Charset

import kotlinx.android.synthetic.main.activity_setting_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class MainSettingActivity : BaseReceiveSettingActivity() {

    val psdDialog by lazy { TwoEditDialog(this, getString(R.string.changePSD), { _, _ ->
    }, {}, false)
    }

    /**
     * Each row layout holds its own tvSetState child, so each lookup is scoped to its row; being
     * lazy, it runs on first use after the content view exists.
     */
    private val tvSeasonState by lazy { rlSeasonSetting.findViewById<TextView>(R.id.tvSetState)}
    private val tvDeviceNameState  by lazy { rlDeviceName.findViewById<TextView>(R.id.tvSetState)}
    private val tvDeviceTypeState  by lazy { rlDeviceType.findViewById<TextView>(R.id.tvSetState)}
    private val tvDeviceDirectionState  by lazy { rlDirectionSetting.findViewById<TextView>(R.id.tvSetState)}
    private val tvOperationSwitchState  by lazy { rlTouchSetting.findViewById<TextView>(R.id.tvSetState)}
    private val tvSpeedState  by lazy { rlSpeedSetting.findViewById<TextView>(R.id.tvSetState)}
    private val tvTimingState  by lazy { rlTimingSetting.findViewById<TextView>(R.id.tvSetState)}
    private val tvTopLimitState  by lazy { rlTopSetting.findViewById<TextView>(R.id.tvSetState)}
    private val tvBottomLimitState  by lazy { rlBottomSetting.findViewById<TextView>(R.id.tvSetState)}


    override fun init() {
        super.init()
        // Paired with the unregister in onDestroy, so this screen receives
        // NotifyDeviceRequestEvent only while it is alive.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun initView() {
        super.initView()
        // finish() does not return from this method, so the row setup below still runs; here only
        // the click lambdas dereference the bean.
        if (bleSetNormalBean==null) {
            toast(getString(R.string.connectErr_2))
            finish()
        }

        // A deviceType below -10 is handled like a missing bean: -11 closes the screen, while -10
        // passes through.
        if ( (bleSetNormalBean != null) && (bleSetNormalBean!!.deviceType < -10)) {
            toast(getString(R.string.connectErr_2))
            finish()
            return
        }

        rlLeftButton.setOnClickListener { finish() }  //退出界面
        tvTitle.text=title  //设置title为当前界面传过来的数据
        ivRight.visibility=View.GONE //箭头设置隐藏


        rlDeviceName.findViewById<TextView>(R.id.tvItemName).text=getString(R.string.settingDeviceName)
        rlDeviceName.setOnClickListener {   //设备名称那一栏
            // The dialog is prefilled with the current temp name, or an empty string when there is
            // none; blank input is rejected with a toast before anything is sent.
            DialogTools.showEditDialog(this, getString(R.string.newName), bleSetNormalBean?.bleDeviceTempName
                    ?: "", InputType.TYPE_CLASS_TEXT, 18, { editText ->
                if (editText.text.isNullOrBlank()) {
                    toast(getString(R.string.deviceNameErr))
                    return@showEditDialog
                }
                // The label is not changed here: the pending name waits in tempNewName until
                // onEvent sees the device's success reply.
                tempNewName = editText.text.toString()
                // The name is sent as UTF-8 bytes, and the !! throws if the bean or its device is
                // null at click time.
                AgreementCommand.sendNewNameCommand(bleSetNormalBean?.bleDevice!!, editText.text.toString().toByteArray(Charset.forName("UTF-8")))
            }, {})
        }


        //设备类型
        rlDeviceType.findViewById<TextView>(R.id.tvItemName).text=getString(R.string.settingDeviceType)
        rlDeviceType.setOnClickListener {
            // The sub-screens all get the same extras: this screen's title as lastActivity, the
            // bean itself, and a command head type.
            startActivity<SettingDeviceTypeActivity>("lastActivity" to title,"bleSetNormalBean" to bleSetNormalBean,"activitySetType" to Contact.command_Head_Type_Setting_Frequently)
        }

        //修改密码
        rlChangePSD.findViewById<TextView>(R.id.tvItemName).text=getString(R.string.settingPassword)
        rlChangePSD.setOnClickListener {  //修改密码
            // Unlike the other rows, this one dereferences the bean with !!, so a null bean throws
            // when it is tapped.
            MyDialogTool.showInputPasswordInputDialog(this, bleSetNormalBean!!.bleDevice, {
            }, Contact.command_Head_Type_PassWord_Change,true) //这边改变密码

        }

        //正反方向
        rlDirectionSetting.findViewById<TextView>(R.id.tvItemName).text=getString(R.string.settingDirection)
        rlDirectionSetting.setOnClickListener {
            startActivity<SettingDirectionSwitchActivity>("lastActivity" to title,"bleSetNormalBean" to bleSetNormalBean,"activitySetType" to Contact.command_Head_Type_Setting_Frequently)
        }

        //限位
        rlTopSetting.findViewById<TextView>(R.id.tvItemName).text=getString(R.string.settingTop)
        rlTopSetting.setOnClickListener {
            // The top and bottom rows open the same SettingLimitActivity and differ only in
            // limitMode, 0 for top and 1 for bottom.
            startActivity<SettingLimitActivity>("lastActivity" to title,"limitMode" to 0,"bleSetNormalBean" to bleSetNormalBean,"activitySetType" to Contact.command_Head_Type_LimitOrReset)
        }
        rlBottomSetting.findViewById<TextView>(R.id.tvItemName).text=getString(R.string.settingBottom)
        rlBottomSetting.setOnClickListener {
            startActivity<SettingLimitActivity>("lastActivity" to title,"limitMode" to 1,"bleSetNormalBean" to bleSetNormalBean,"activitySetType" to Contact.command_Head_Type_LimitOrReset)
        }

        //速度
        rlSpeedSetting.findViewById<TextView>(R.id.tvItemName).text=getString(R.string.deviceSpeed)
        rlSpeedSetting.setOnClickListener {
            startActivity<SettingSpeedActivity>("lastActivity" to title,"bleSetNormalBean" to bleSetNormalBean,"activitySetType" to Contact.command_Head_Type_Setting_Frequently)
        }

        //触控
        rlTouchSetting.findViewById<TextView>(R.id.tvItemName).text=getString(R.string.operationSwicthSetting)
        rlTouchSetting.setOnClickListener {
            startActivity<SettingOperationSwitchActivity>("lastActivity" to title,"bleSetNormalBean" to bleSetNormalBean,"activitySetType" to Contact.command_Head_Type_Setting_Frequently)
        }


        // The season and timing rows get no handler here; limitInspectView binds them on each
        // refresh because what they allow depends on the bean's current state.
        rlSeasonSetting.findViewById<TextView>(R.id.tvItemName).text=getString(R.string.seasonSetting)  // 季节
        rlTimingSetting.findViewById<TextView>(R.id.tvItemName).text=getString(R.string.settingTimingList)
        rlDeleteDevice.findViewById<TextView>(R.id.tvItemName).text=getString(R.string.settingDelete)
        rlDeleteDevice.setOnClickListener{  //删除设备
            DialogTools.showComfirmDialog(this, getString(R.string.warnningDelete), {
                // Deletes the saved record by MAC, then closes the connection; the safe calls skip
                // the close if no BluetoothService instance or bleUtils exists.
                if (bleSetNormalBean != null) {
                    BleDAOFactory.getBleBeanDAOInstance(this).delete(bleSetNormalBean!!.bleDevice.mac)
                    BluetoothService.instance?.bleUtils?.closeConnect(bleSetNormalBean!!.bleDevice)
                    finish()
                }
            }, {})
        }


        rlInitialization.findViewById<TextView>(R.id.tvItemName).text=getString(R.string.settingReset)
        rlInitialization.setOnClickListener {
            DialogTools.showComfirmDialog(this, getString(R.string.warnningReset) , {
                if (bleSetNormalBean != null) {
                    // The local entry is reset right after the command is sent, without waiting
                    // for the device's reply; a later reset-success notification would reset it
                    // again in onEvent.
                    AgreementCommand.sendLimitStateOrResetCommand(0, 0, bleSetNormalBean!!.bleDevice, true)
                    //重置本地数据
                    BleSetNormalBean.addOrUpdataBleDeviceBean(BleUtils.correspondBleList,BleSetNormalBean(bleSetNormalBean!!.bleDevice))
                    setResult(Activity.RESULT_OK)
                    finish()
                }

            }, {})
        }




    }

    /**
     * Pending name from the rename dialog; null means no rename is waiting, and a failure reply
     * sets it back to null.
     */
    var tempNewName: String? = null

    override fun sonActivityOnResume() {
        super.sonActivityOnResume()
        // Runs on every resume, so changes made in the sub-screens show up when the user comes
        // back.
        notifyUIDataSetChanged()
    }


    @SuppressLint("SetTextI18n")
    fun notifyUIDataSetChanged() {

        // When the bean is null the labels keep their old text, but limitInspectView below still
        // runs and rebinds the rows.
        bleSetNormalBean?.apply {

            tvDeviceNameState.text = bleSetNormalBean!!.bleDeviceTempName
            tvDeviceTypeState.text =TextTool.getDeviceTypeString(this@MainSettingActivity,bleSetNormalBean!!.deviceType)  //deviceType
            // Only direction 0 counts as positive and only operationSwitch 1 picks the first
            // label; any other value shows the alternative.
            tvDeviceDirectionState.text = if (direction == 0) getString(R.string.directionPositive) else getString(R.string.directionReverse)
            tvOperationSwitchState.text = getString(if (operationSwitch == 1) R.string.operationSwitch1 else R.string.operationSwitch2)
            // The speed label is the value MyTimeSetTool computes from the length, the diameter
            // (converted to Double) and the speed, followed by the seconds unit string.
            tvSpeedState.text = MyTimeSetTool.calculationSpeedTime(bleSetNormalBean!!.deviceLength,  bleSetNormalBean!!.deviceDiameter.toDouble(), bleSetNormalBean!!.deviceSpeed).toString() + getString(R.string.second)

            // Winter is checked first, so if both season flags are true only the winter text is
            // shown.
            if(winterSeasonState){
                tvSeasonState.text=getString(R.string.season_winterOpen)
            }else if(summerSeasonState){
                tvSeasonState.text=getString(R.string.season_summerOpen)
            }else{
                tvSeasonState.text=getString(R.string.set_not)
            }


            tvTopLimitState.text = if (topLimitIsOk) getString(R.string.set_already) else getString(R.string.set_not)
            tvBottomLimitState.text = if (bottomLimitIsOk) getString(R.string.set_already) else getString(R.string.set_not)
            // Any non-empty timing list counts as set, whatever its entries hold.
            tvTimingState.text = if (bleSetNormalBean!!.timingList.isEmpty()) getString(R.string.set_not) else getString(R.string.set_already)
        }


        limitInspectView()
    }


    private fun limitInspectView(){
        // Both handlers are replaced on every call, so a tap always follows the state from the
        // latest refresh; if the check fails, both rows just show the limit hint.
        if(MyBleConfigInspect.limitInspect(bleSetNormalBean)){
            // Passing the limit check is not enough for the season row: the device must also
            // report a light device, otherwise a toast explains why the row does nothing.
            if(bleSetNormalBean!=null&&bleSetNormalBean!!.isHaveLightDevice){
                rlSeasonSetting.setOnClickListener {startActivity<SettingSeasonSwitchActivity>("lastActivity" to title,"bleDeviceMac" to bleSetNormalBean?.bleDevice?.mac,"activitySetType" to Contact.command_Head_Type_Season)}
            }else{
                rlSeasonSetting.setOnClickListener { toast(getString(R.string.lightErrHint)) }
            }
            rlTimingSetting.setOnClickListener { startActivity<SettingTimingListActivity>("lastActivity" to title,"bleDeviceMac" to bleSetNormalBean?.bleDevice?.mac) }
        }else{
            rlSeasonSetting.setOnClickListener { toast(getString(R.string.limitHint)) }
            rlTimingSetting.setOnClickListener { toast(getString(R.string.limitHint)) }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(notifyDeviceRequestEvent: NotifyDeviceRequestEvent) {
        // Events for any other device are dropped by comparing MAC addresses, since every
        // connected device posts to the same bus.
        if (notifyDeviceRequestEvent.bleDevice.mac != bleSetNormalBean?.bleDevice?.mac) return

        // Byte 1 picks the message kind and byte 3 its state, so an event with fewer than four
        // data bytes throws an index exception here.
        when (notifyDeviceRequestEvent.data[1]) {   //种类
            Contact.command_Notify_Head_Type_NewName ->{
                when(notifyDeviceRequestEvent.data[3]){  //state
                    Contact.command_Notify_Content_Succese ->{
                        // A success with no pending name skips the label and the database and only
                        // pushes the bean to the shared list.
                        if(tempNewName != null){
                            bleSetNormalBean?.bleDeviceTempName=tempNewName!!
                            tvDeviceNameState.text = tempNewName
                            //名称保存在数据库
                            val bleSaveBean = SqlTools.findSaveBleDevice(this@MainSettingActivity,bleSetNormalBean?.bleDevice!!.mac)
                            // The database is updated only when the device already has a saved
                            // record; the new row keeps that record's MAC and password and takes
                            // the new name.
                            if(bleSaveBean!=null){
                                BleDAOFactory.getBleBeanDAOInstance(this@MainSettingActivity).insert(
                                        BleSaveBean(tempNewName!!,bleSaveBean.bleMac,bleSaveBean.blePassword))
                            }
                        }
                       // Writes the bean back to correspondBleList so that other screens reading
                       // that list see the change.
                       bleSetNormalBean?.let { it1 -> BleSetNormalBean.addOrUpdataBleDeviceBean(BleUtils.correspondBleList, it1) }
                    }
                    Contact.command_Notify_Content_Failure ->{
                        // Clearing the pending name means a later success reply will not apply
                        // this rejected name.
                        tempNewName=null
                        toast(getString(R.string.error_Hint1)).show()
                    }
                    else ->{
                        Log.i("BaseSettingActivity", "检查notify回传的数据是否出错！")
                    }
                }
            }
            Contact.command_Head_Type_LimitOrReset  -> {
                // Only a reset-success state acts here: the entry is replaced with a fresh bean
                // and the screen closes, and any other state under this head is ignored.
                if (notifyDeviceRequestEvent.data[3] == Contact.command_Notify_Content_Reset_Succese) {
                    //重置本地数据
                    BleSetNormalBean.addOrUpdataBleDeviceBean(BleUtils.correspondBleList,BleSetNormalBean(notifyDeviceRequestEvent.bleDevice))
                    finish()
                }
            }
            Contact.command_Notify_Head_Type_Move, Contact.command_Notify_Head_Type_Speed, Contact.command_Notify_Head_Type_Find_Season ->{
                Log.i("Mainsett", "收到来自通知的消息")
                // The base data is refreshed first so that the labels below are rebuilt from the
                // updated bean.
                notifyDataSetChanged()
                notifyUIDataSetChanged()
            }
        }
    }

    override fun getSetLayoutId(): Int{
        // Provides the layout to the base activity, whose ids the synthetic row views come from.
        return R.layout.activity_setting_main
    }


}

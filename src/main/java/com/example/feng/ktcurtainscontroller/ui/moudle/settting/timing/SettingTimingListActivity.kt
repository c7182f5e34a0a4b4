/*
 * Shows the timing entries stored on `bleSetNormalBean` and lets the user add, edit or delete them
 * over BLE. `timingAdapter` holds a copy of `timingList` that `notifyTimingData` rebuilds when the
 * view is set up, when the activity resumes and when a matching `BleTimingEvent` arrives. A delete
 * first sets `deletePermission` false, then queues a 3-second timeout on `mHandler` and sends a
 * timing command. A switch toggle sets `editPermission` false. A later `NotifyDeviceRequestEvent`
 * either confirms the pending operation or clears it. Adding and editing open
 * `SettingTimingConfigActivity` for a result, and a `RESULT_OK` re-queries the device settings.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting.timing

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.evnovio.kutil.AppManager
import com.evnovio.kutil.view.DialogTools
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.adapter.SettingTimingListRecyclerAdapter
import com.example.feng.ktcurtainscontroller.base.BaseReceiveSettingActivity
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.event.BleTimingEvent
import com.example.feng.ktcurtainscontroller.event.NotifyDeviceRequestEvent
import com.example.feng.ktcurtainscontroller.remote.Contact
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivityForResult

class SettingTimingListActivity:BaseReceiveSettingActivity(), Handler.Callback {
    override fun getSetLayoutId(): Int {
        return R.layout.activity_setting_timing
    }

    /**
     * Request code checked in `onActivityResult` to recognise the return from the config screen.
     */
    val TIMING_CONFIG_REQUEST=83
    /**
     * `what` value of the delete-timeout message; it is removed on a success notification,
     * otherwise `handleMessage` handles it.
     */
    val DeleteTiming_MSG=888
    /**
     * `this` is the callback, so delayed messages are delivered to `handleMessage` on the main
     * looper.
     */
    val mHandler: Handler by lazy {
        Handler(this)
    }


    override fun initToolbar() {
        super.initToolbar()
        val ivRight = findViewById<ImageView>(R.id.ivRight)
        ivRight.visibility = View.GONE
        val tvRight = findViewById<TextView>(R.id.tvRight)
        tvRight.text=getString(R.string.add)
        tvRight.setOnClickListener {
            if(permissionInspect()){
                // A new entry gets the next 1-based position, so with three entries it opens
                // position 4.
                goaAddTimingActivity(timingAdapter.dataList.size+1,true)
            }
        }
    }

    /**
     * Holds `position - 1`, the zero-based index of the pending delete; -1 means none is pending.
     */
    var deleteDevicePosition=-1
    /**
     * False while a delete command waits for the device's answer; `permissionInspect` blocks
     * further add, edit and delete actions during that time.
     */
    var deletePermission=true
    /**
     * False between a switch toggle and the device's confirmation.
     */
    var editPermission=true
    var editDevicePosition=-1
    override fun sonActivityOnResume() {
        super.sonActivityOnResume()
        // Rebuilds the list on return, since the config screen or BLE events may have changed
        // `timingList`.
        notifyTimingData()
    }
    override fun initView() {
        super.initView()
        // Must stay paired with the `unregister` in `sonActivityOnDestroy`, or the bus keeps
        // delivering events to a dead activity.
        EventBus.getDefault().register(this)
        val rvTiming = findViewById<RecyclerView>(R.id.rvTiming)
        rvTiming.adapter=timingAdapter
        notifyTimingData()
        findViewById<LinearLayout>(R.id.llEmptyIcon).setOnClickListener {
            goaAddTimingActivity(1,true)
        }
    }

    override fun sonActivityOnDestroy() {
        super.sonActivityOnDestroy()
        EventBus.getDefault().unregister(this)
    }

    internal fun goaAddTimingActivity(timingPosition:Int,isAdd:Boolean){
        // The cap of four entries applies only to adds; editing an existing entry is never blocked
        // here.
        if(timingAdapter.dataList.size==4&&isAdd){
            val string = getString(R.string.timingNumberErr)
            val toast = Toast.makeText(this, string, Toast.LENGTH_SHORT)
            toast.show()
            return
        }
        startActivityForResult<SettingTimingConfigActivity>(TIMING_CONFIG_REQUEST,
                "bleDeviceMac" to bleSetNormalBean?.bleDevice?.mac,
                "activitySetType" to Contact.command_Head_Type_Timing,
                "lastActivity" to title,
                "timingPosition" to timingPosition,
                "isAdd" to isAdd
                )
    }
    /**
     * Switch state from the adapter callback, kept until the device confirms the edit.
     */
    var isSwitchCheck=false
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(notifyDeviceRequestEvent: NotifyDeviceRequestEvent){
        // Nothing is pending when both flags are true, so the notification is ignored.
        if(deletePermission&&editPermission){
            return
        }
        if(notifyDeviceRequestEvent.bleDevice.mac!=bleSetNormalBean?.bleDevice?.mac){
            return
        }
        // Byte 1 selects timing notifications and byte 3 carries the result code.
        if(notifyDeviceRequestEvent.data[1]== Contact.command_Head_Type_Timing){
            if(notifyDeviceRequestEvent.data[3]== Contact.command_Notify_Content_Succese&&!editPermission){
                editPermission=true
                // Writes the confirmed switch state at the index recorded by the toggle callback,
                // then persists the bean in `BleUtils.correspondBleList`.
                bleSetNormalBean!!.timingList[editDevicePosition].timingState=isSwitchCheck
                BleSetNormalBean.addOrUpdataBleDeviceBean(BleUtils.correspondBleList,bleSetNormalBean!!)
                editDevicePosition=-1
            }else if(notifyDeviceRequestEvent.data[3]== Contact.command_Notify_Content_Succese&&!deletePermission){
                deletePermission=true
                // Cancels the timeout so the "timed out" toast cannot follow a successful delete.
                mHandler.removeMessages(DeleteTiming_MSG)
                // The entry is not removed locally; the device is asked for its settings again,
                // and the list is refreshed from that answer.
                AgreementCommand.sendFindSetCommand(bleSetNormalBean!!.bleDevice)
                val toast = Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT)
                toast.show()
                deleteDevicePosition=-1
            }else{
                // Any other timing result clears both pending states, so the user can retry.
                editPermission=true
                deletePermission=true
                deleteDevicePosition=-1
                Log.i("BaseSettingActivity", "检查notify回传的数据是否出错！")
            }
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode==TIMING_CONFIG_REQUEST&&resultCode== Activity.RESULT_OK){
            AgreementCommand.sendFindSetCommand(bleSetNormalBean!!.bleDevice)
        }

    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(bleTimingEvent: BleTimingEvent){
        if(bleTimingEvent.bleDevice.mac!=bleSetNormalBean?.bleDevice?.mac){
            return
        }
        // Only refreshes when this activity is the one `AppManager` reports as current.
        if(localClassName!=AppManager.getAppManager().currentActivity().localClassName){
            return
        }
        notifyDataSetChanged()
        notifyTimingData()
    }


    override fun handleMessage(msg: Message?): Boolean {
        // The device gave no success notification within 3 seconds, so the pending delete is
        // abandoned and actions are allowed again.
        if(msg!=null&&msg.what==DeleteTiming_MSG){
            val toast = Toast.makeText(this, "删除超时", Toast.LENGTH_SHORT)
            toast.show()
            deletePermission=true
            deleteDevicePosition=-1
            return false
        }
        return false
    }


    /**
     * The first lambda handles a row tap with an edit/delete dialog; the second handles a switch
     * toggle with `(timingPosition, isCheck)`.
     */
    val timingAdapter by lazy { SettingTimingListRecyclerAdapter(bleSetNormalBean?.bleDevice,{ position ->
        DialogTools.showOneSelectDialog(this, arrayOf<String>(getString(R.string.edit),getString(R.string.delete)).toMutableList(),
                getString(R.string.timingOperation), { _: CharSequence?, i:Int ->
                    if (i==0){
                        if(permissionInspect()){
                            goaAddTimingActivity(position,false)
                        }
                    }
                    if(i==1){
                        if(permissionInspect()){
                            deletePermission=false
                            val message = Message.obtain()
                            message.what=DeleteTiming_MSG
                            message.arg1=position
                            // Clears any earlier timeout so only one is ever queued.
                            mHandler.removeMessages(DeleteTiming_MSG)
                            mHandler.sendMessageDelayed(message,3000)
                            deleteDevicePosition=position-1
                            // The first byte is the entry's 1-based position, the same value used
                            // for the timeout message's `arg1`.
                            AgreementCommand.sendTimingCommand(bleSetNormalBean!!.bleDevice,
                                    byteArrayOf(position.toByte(),1,0,0,0,0,0))
                        }
                    }
                } ,R.color.colorPrimaryDark)
    },{ timingPosition,isCheck ->
        editPermission=false
        // Only records the pending edit; `onEvent` applies `isSwitchCheck` once the device reports
        // success.
        editDevicePosition=timingPosition-1
        isSwitchCheck=isCheck
    }) }

    private fun notifyTimingData() {
        // Clear followed by `addAll` keeps the adapter an exact copy of `timingList`; a null bean
        // leaves it empty.
        timingAdapter.dataList.clear()
        bleSetNormalBean?.let {
            timingAdapter.dataList.addAll(it.timingList)
        }
        timingAdapter.notifyDataSetChanged()
        // The empty-state view replaces the list when there are no entries and offers adding the
        // first one.
        if(timingAdapter.dataList.size==0){
            findViewById<LinearLayout>(R.id.llEmptyIcon).visibility= View.VISIBLE
        }else{
            findViewById<LinearLayout>(R.id.llEmptyIcon).visibility= View.GONE
        }
    }

    internal fun permissionInspect(): Boolean {
        // Only a pending delete blocks actions; a pending switch edit does not.
        if(!deletePermission){
            val string = getString(R.string.timingErr)
            val toast = Toast.makeText(this, string, Toast.LENGTH_SHORT)
            toast.show()
            return false
        }
        return true
    }
}

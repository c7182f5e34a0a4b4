/*
 * Screen for creating or editing one timed curtain action and sending it to a BLE device. In
 * initView, add mode starts the device UI at position 0, while edit mode takes the stored entry
 * from bleSetNormalBean and shows its device position. The loop row opens a weekday picker, and
 * its result replaces only the weekday list. Save reads both wheels into hour and minute, fills
 * bleTimingBean and sends a seven-byte timing command. A matching device notification then closes
 * the screen with RESULT_OK or shows an error toast.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting.timing

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View

import com.evnovio.kutil.AppManager
import com.evnovio.kutil.ByteUtils
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseControlActivity
import com.example.feng.ktcurtainscontroller.bean.BleTimingBean
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.event.NotifyDeviceRequestEvent
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.tool.MyTimeSetTool

import kotlinx.android.synthetic.main.activity_setting_timing_config.*
import kotlinx.android.synthetic.main.activity_setting_timing_config.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

class SettingTimingConfigActivity : BaseControlActivity() {

    var hour: Int = 0
    var minute: Int = 0

    /**
     * Falls back to -1 when the extra is missing; onEvent compares it with byte 1 of each
     * notification.
     */
    private val activitySetType by lazy { intent.getByteExtra("activitySetType", (-1).toByte()) }
    /**
     * One-based: it is sent as the first command byte and reduced by one to index timingList, so 1
     * selects timingList[0].
     */
    private val timingPosition by lazy { intent.getIntExtra("timingPosition", 1) }
    private val isAdd by lazy { intent.getBooleanExtra("isAdd", true) }

    /**
     * Shared by the picker launch, the picker result and save; in edit mode initView points it at
     * the stored list entry.
     */
    var bleTimingBean = BleTimingBean()

    companion object {
        const val DayOfWeek_Requst = 0X00E9
    }

    override fun getSetLayoutId(): Int {
        return R.layout.activity_setting_timing_config
    }

    override fun initView() {
        super.initView()
        EventBus.getDefault().register(this)

        if (isAdd) {
            controlFragment?.notifyDeviceUi(0)
            rlLoopSelect.setOnClickListener {
                startActivityForResult<SettingTimingWeekOfDayAcivity>(DayOfWeek_Requst, "bleTimingBean" to bleTimingBean)
            }
        } else {
            bleSetNormalBean?.let {
                bleTimingBean = it.timingList[timingPosition - 1]
                // The `!!` throws if the stored entry has no device position.
                controlFragment?.notifyDeviceUi(it.timingList[timingPosition-1].timingDevicePosition!!)
                rlLoopSelect.setOnClickListener {
                    startActivityForResult<SettingTimingWeekOfDayAcivity>(DayOfWeek_Requst, "bleTimingBean" to bleTimingBean)
                }
            }
        }
        rlLoopSelect.tvDayOfWeek.text = getString(R.string.again)

        initWheelPicker()
    }

    override fun sonActivityOnDestroy() {
        super.sonActivityOnDestroy()
        // Pairs with the register call in initView so events stop reaching a destroyed screen.
        EventBus.getDefault().unregister(this)
    }

    override fun initToolbar() {
        super.initToolbar()
        ivRight.visibility = View.GONE
        tvRight.text = getString(R.string.save)
        tvRight.setOnClickListener {
            refreshTime()

            bleTimingBean.hour = hour
            bleTimingBean.minute = minute
            bleTimingBean.timingDevicePosition = controlFragment?.currentProgress
            // Byte order: timing index, 0x00, enabled flag 1/0, device position, weekday bitmask,
            // hour, minute. The hour byte carries the +1 applied in refreshTime.
            AgreementCommand.sendTimingCommand(bleSetNormalBean!!.bleDevice, byteArrayOf(
                    timingPosition.toByte(), 0X00.toByte(), (if (bleTimingBean.timingState) 1 else 0).toByte(), controlFragment?.currentProgress!!.toByte(), ByteUtils.boolean8BitToByte(bleTimingBean.dayOfWeekList), hour.toByte(), minute.toByte()))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == DayOfWeek_Requst && resultCode == Activity.RESULT_OK) {
            // Only dayOfWeekList is taken from the returned bean; the `!!` throws if the extra is
            // absent.
            bleTimingBean.dayOfWeekList = data?.getParcelableExtra<BleTimingBean>("bleTimingBean")!!.dayOfWeekList
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(notifyDeviceRequestEvent: NotifyDeviceRequestEvent) {
        // Notifications from other devices are ignored.
        if (notifyDeviceRequestEvent.bleDevice.mac != bleSetNormalBean!!.bleDevice.mac) {
            return
        }
        // Byte 1 must echo this screen's command type, and byte 3 carries the success or failure
        // code.
        if (notifyDeviceRequestEvent.data[1].equals(activitySetType)) {
            if (notifyDeviceRequestEvent.data[3].equals(Contact.command_Notify_Content_Succese)) {
                setResult(RESULT_OK)
                AppManager.getAppManager().finishActivity()
            } else if (notifyDeviceRequestEvent.data[3].equals(Contact.command_Notify_Content_Failure)) {
                toast(getString(R.string.error_Hint1)).show()
            } else {
                Log.i("BaseSettingActivity", "检查notify回传的数据是否出错！")
            }
        }
    }

    private fun initWheelPicker() {
        wpTimeHour.setData(MyTimeSetTool.hourList)
        wpTimeMinute.setData(MyTimeSetTool.minList)

        hour = bleTimingBean.hour
        minute = bleTimingBean.minute

        // Subtracts one to undo the +1 from refreshTime, so a stored hour of 8 selects wheel
        // position 7.
        wpTimeHour.setSelectedItemPosition(hour - 1)
        wpTimeMinute.setSelectedItemPosition(minute)
    }

    private fun refreshTime() {
        // The stored hour is one above the value shown on the wheel
        val hourList = MyTimeSetTool.hourList
        // Adds one to the wheel value, so a wheel entry reading 7 is stored as hour 8.
        hour = hourList[wpTimeHour.currentItemPosition].toInt() + 1

        val minList = MyTimeSetTool.minList
        // Minutes are stored exactly as shown, matching the unshifted position set in
        // initWheelPicker.
        minute = minList[wpTimeMinute.currentItemPosition].toInt()
    }

}

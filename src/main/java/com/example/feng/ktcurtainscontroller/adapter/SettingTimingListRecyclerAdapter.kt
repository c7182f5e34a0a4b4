/*
 * Shows a device's timings as numbered rows, each with an on/off switch. Flipping a switch sends
 * the timing switch command to bleDevice over BLE, then tells the owner. Timings are numbered from
 * 1, so every position passed out is the row position plus one.
 */
package com.example.feng.ktcurtainscontroller.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.Switch
import android.widget.TextView

import com.evnovio.kutil.widget.SimpleAdapter2
import com.clj.fastble.data.BleDevice
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.bean.BleTimingBean
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand

class SettingTimingListRecyclerAdapter(var bleDevice: BleDevice?, var timingLongCLick: (Int) -> Unit, var timingEditSwitchCheck: (Int, Boolean) -> Unit) : SimpleAdapter2<BleTimingBean>(R.layout.recycler_setting_timing) {
    @SuppressLint("SetTextI18n")
    override fun bindData2(context: Context, itemView: View, position: Int, data: BleTimingBean) {
        // Only the last row hides its separator line; the else branch restores it on recycled
        // views.
        if (position == dataList.size - 1)
            itemView.findViewById<View>(R.id.separationLine).visibility = View.GONE
        else
            itemView.findViewById<View>(R.id.separationLine).visibility = View.VISIBLE

        // The recycled row's old listener is dropped first, so showing this row's state sends nothing.
        itemView.findViewById<Switch>(R.id.switchItem).setOnCheckedChangeListener(null)
        itemView.findViewById<Switch>(R.id.switchItem).isChecked = data.timingState

        // When bleDevice is null the change sends no command and the owner is not told, though the
        // switch still shows the new state.
        itemView.findViewById<Switch>(R.id.switchItem).setOnCheckedChangeListener { _, b ->
            bleDevice?.let {
                // The timing number is 1-based, so the first row (position 0) sends timing 1.
                AgreementCommand.sendTimingSwitchCommand(it, position + 1, b)
                timingEditSwitchCheck.invoke(position + 1, b)
            }
        }
        // The label is the localized timing word plus the 1-based number, for example position 2
        // shows the word followed by 3.
        itemView.findViewById<TextView>(R.id.tvItemName).text = itemView.context.getString(R.string.timing) + " " + (position + 1)
        itemView.setOnLongClickListener {
            timingLongCLick.invoke(position + 1)

            // Returning false leaves the long press unconsumed, so other handling of the event may
            // still run.
            return@setOnLongClickListener false
        }
    }
}

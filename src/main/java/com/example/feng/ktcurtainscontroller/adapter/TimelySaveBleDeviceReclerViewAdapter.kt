/*
 * Lists saved BLE devices by name with a connected or not-connected label. Tapping a row passes
 * its BleSaveBean to itemClick.
 */
package com.example.feng.ktcurtainscontroller.adapter

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.evnovio.kutil.widget.SimpleAdapter2
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.bean.BleSaveBean

class TimelySaveBleDeviceReclerViewAdapter(var itemClick: (BleSaveBean) -> Unit) : SimpleAdapter2<BleSaveBean>(R.layout.recycler_saveble) {
    override fun bindData2(context: Context, itemView: View, position: Int, data: BleSaveBean) {
        itemView.findViewById<TextView>(R.id.tvDeviceName).text = data.bleName
        // The label follows the saved bean's bleState, not a live query of the device.
        itemView.findViewById<TextView>(R.id.tvDeviceState).text = if (data.bleState) context.getString(R.string.connected) else context.getString(R.string.dontConnect)
        itemView.setOnClickListener { itemClick.invoke(data) }
        // Only the last row hides its separator; other rows set it visible again, since a recycled
        // view may come from a former last row.
        if (position == dataList.size - 1)
            itemView.findViewById<LinearLayout>(R.id.vSeparationLine).visibility = View.GONE
        else
            itemView.findViewById<LinearLayout>(R.id.vSeparationLine).visibility = View.VISIBLE
    }
}

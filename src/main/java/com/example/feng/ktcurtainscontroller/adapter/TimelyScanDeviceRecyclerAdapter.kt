/*
 * Binds each scanned BleDevice to one row of recycler_timely_scan, showing the device name and
 * passing the tapped row's device to the itemClick callback given at construction.
 */
package com.example.feng.ktcurtainscontroller.adapter

import android.content.Context
import android.view.View
import android.widget.TextView

import com.evnovio.kutil.widget.SimpleAdapter2
import com.clj.fastble.data.BleDevice
import com.example.feng.ktcurtainscontroller.R

/**
 * 随时扫描设备
 */
class TimelyScanDeviceRecyclerAdapter(
        var itemClick: ((BleDevice) -> Unit)
) : SimpleAdapter2<BleDevice>(R.layout.recycler_timely_scan) {
    override fun bindData2(context: Context, itemView: View, position: Int, data: BleDevice) {
        val tvDeviceName = itemView.findViewById<TextView>(R.id.tvDeviceName)
        tvDeviceName.text = data.name

        // The listener is set again on every bind, so a recycled row always reports the device it
        // currently shows.
        itemView.setOnClickListener {
            itemClick.invoke(data)
        }

    }
}

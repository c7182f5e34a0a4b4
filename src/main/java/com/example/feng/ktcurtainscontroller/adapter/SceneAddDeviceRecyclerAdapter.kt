/*
 * Lists BLE devices that can be added to a scene; tapping a row hands that row's BleDeviceBean to
 * the itemClick callback given by the owner.
 */
package com.example.feng.ktcurtainscontroller.adapter

import android.content.Context
import android.view.View
import android.widget.TextView

import com.evnovio.kutil.widget.SimpleAdapter2
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.bean.BleDeviceBean

class SceneAddDeviceRecyclerAdapter(var itemClick: (BleDeviceBean) -> Unit) : SimpleAdapter2<BleDeviceBean>(R.layout.recycler_scene_add_device) {
    override fun bindData2(context: Context, itemView: View, position: Int, data: BleDeviceBean) {
        itemView.findViewById<TextView>(R.id.tvItemName).text = data.bleDevice.name
        // The setting-state label is always hidden here, because this list only offers devices to
        // pick.
        itemView.findViewById<TextView>(R.id.tvSettingState).visibility = View.GONE
        // The callback gets the whole bean, not the position, so the owner does not need to look
        // the row up again.
        itemView.setOnClickListener { itemClick.invoke(data) }
    }
}

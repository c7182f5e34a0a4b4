/*
 * Shows the devices inside a scene, each with its name and a connected or not-connected label.
 * Taps and long presses are passed up to the owner's callbacks with the row position and its
 * SceneOperationBean.
 */
package com.example.feng.ktcurtainscontroller.adapter

import android.content.Context
import android.view.View
import android.widget.TextView

import com.evnovio.kutil.widget.SimpleAdapter2
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.bean.SceneOperationBean

class SceneDeviceRecyclerAdapter(var itemClick: (Int, SceneOperationBean) -> Unit, var itemLongClick: (Int, SceneOperationBean) -> Unit) : SimpleAdapter2<SceneOperationBean>(R.layout.recycler_scene_device) {
    override fun bindData2(context: Context, itemView: View, position: Int, data: SceneOperationBean) {
        itemView.findViewById<TextView>(R.id.tvDeviceName).text = data.bleDevice.bleName
        // The text follows bleDevice.bleState: true shows the connected string, false shows the
        // not-connected one.
        itemView.findViewById<TextView>(R.id.tvDeviceState).text = if (data.bleDevice.bleState) context.getString(R.string.connected) else context.getString(R.string.dontConnect)
        itemView.setOnClickListener { itemClick.invoke(position, data) }
        itemView.setOnLongClickListener {
            itemLongClick.invoke(position, data)
            // Returning true marks the long press as consumed, so Android fires no normal click
            // after it.
            return@setOnLongClickListener true
        }
    }
}

/*
 * Lists scenes by name and highlights the single row whose position equals selector. Taps and long
 * presses go to the owner's callbacks with the position and the SceneBean.
 */
package com.example.feng.ktcurtainscontroller.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView

import com.evnovio.kutil.widget.SimpleAdapter2
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.bean.SceneBean

class SceneRecyclerAdapter(var itemClick: (Int, SceneBean) -> Unit, var itemLongClick: (Int, SceneBean) -> Unit) : SimpleAdapter2<SceneBean>(R.layout.recycler_scene) {
    /**
     * The value -1 matches no row, since positions start at 0, so nothing is highlighted until the
     * owner sets it.
     */
    var selector = -1
    override fun bindData2(context: Context, itemView: View, position: Int, data: SceneBean) {

        // Both branches set a color because recycled rows keep their last background; otherwise an
        // old highlight would stay on a reused view.
        if (selector == position)
            itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.selectBackGround))
        else
            itemView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))

        itemView.findViewById<TextView>(R.id.tvSceneName).text = data.name
        itemView.setOnClickListener { itemClick.invoke(position, data) }
        itemView.setOnLongClickListener {
            itemLongClick.invoke(position, data)
            // Consuming the long press stops the tap callback from also running.
            return@setOnLongClickListener true
        }
    }
}

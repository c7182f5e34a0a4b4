/*
 * Shows the seven days of the week as checkboxes whose values are the Boolean items of dataList.
 * Each change is written straight back into dataList at the row's position, so the owner reads the
 * chosen days from that list.
 */
package com.example.feng.ktcurtainscontroller.adapter

import android.content.Context
import android.support.v7.widget.AppCompatCheckBox
import android.view.View
import android.widget.TextView

import com.evnovio.kutil.widget.SimpleAdapter2
import com.example.feng.ktcurtainscontroller.R

class SettingTimingWeekOfDayRecyclerAdapter : SimpleAdapter2<Boolean>(R.layout.recycler_setting_timing_weekofday) {
    override fun bindData2(context: Context, itemView: View, position: Int, data: Boolean) {
        itemView.findViewById<TextView>(R.id.itemName).text = position2String(context, position)
        // The recycled row's old listener is dropped first, so showing this row's value writes nothing.
        itemView.findViewById<AppCompatCheckBox>(R.id.itemCheck).setOnCheckedChangeListener(null)
        itemView.findViewById<AppCompatCheckBox>(R.id.itemCheck).isChecked = data
        // Writing into dataList rather than only the checkbox keeps the stored choice when the row
        // is scrolled off and rebound.
        itemView.findViewById<AppCompatCheckBox>(R.id.itemCheck).setOnCheckedChangeListener { _, b ->
            dataList.set(position, b)
        }
    }

    /**
     * Maps positions 0 to 6 onto the strings week0 to week6; any other position throws an index
     * error, so dataList must hold at most seven items.
     */
    fun position2String(context: Context, position: Int): String {
        val list = arrayOf(context.getString(R.string.week0), context.getString(R.string.week1), context.getString(R.string.week2), context.getString(R.string.week3), context.getString(R.string.week4), context.getString(R.string.week5), context.getString(R.string.week6))
        return list[position]
    }
}

package com.evnovio.kutil.widget

import android.content.Context
import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * 简单的RecyclerView适配器: one row per item of dataList, each inflated from layoutId and filled
 * by bindData2. Callers change dataList directly and then call notifyDataSetChanged.
 */
abstract class SimpleAdapter2<T>(@LayoutRes private val layoutId: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val dataList: ArrayList<T> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return object : RecyclerView.ViewHolder(itemView) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindData2(holder.itemView.context, holder.itemView, position, dataList[position])
    }

    override fun getItemCount(): Int = dataList.size

    /**
     * 绑定一行数据; position is the row's index in dataList.
     */
    abstract fun bindData2(context: Context, itemView: View, position: Int, data: T)
}

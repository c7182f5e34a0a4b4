/*
 * Lets the user pick one of six curtain device types from a grid and save it to the device over
 * BLE. initView tags each checkmark with a type code from Contact.deviceTypeList and makes each
 * grid cell call notifySelectType. It then preselects the type held in bleSetNormalBean and
 * resizes the grid cells to fill the screen. notifySelectType keeps selectTag and the visible
 * checkmark in step, and the toolbar save button copies selectTag into the bean and sends it.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting

import android.graphics.Point
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseSettingActivity
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.remote.Contact


class SettingDeviceTypeActivity : BaseSettingActivity() {
    /**
     * Index-aligned with selectImageViewGroupList and Contact.deviceTypeList: entry i is the
     * checkmark for cell i and type code i. Lazy, so the lookups wait until first use in initView.
     */
    val selectImageViewList: Array<ImageView> by lazy {
        arrayOf(
                findViewById<ImageView>(R.id.ivSelectBaiye),
                findViewById<ImageView>(R.id.ivSelectChuizhi),
                findViewById<ImageView>(R.id.ivSelectFengchao),
                findViewById<ImageView>(R.id.ivSelectXianggelila),
                findViewById<ImageView>(R.id.ivSelectJuanlian),
                findViewById<ImageView>(R.id.ivSelectRousha))
    }
    val selectImageViewGroupList: Array<LinearLayout> by lazy {
        arrayOf(
                findViewById<LinearLayout>(R.id.llBaiye),
                findViewById<LinearLayout>(R.id.llChuizhi),
                findViewById<LinearLayout>(R.id.llFengchao),
                findViewById<LinearLayout>(R.id.llXianggelila),
                findViewById<LinearLayout>(R.id.llJuanlian),
                findViewById<LinearLayout>(R.id.llRousha)
        )
    }
    /**
     * Type code currently checked; stays -1 until notifySelectType finds a matching tag.
     */
    var selectTag = -1
    override fun getSetLayoutId(): Int = R.layout.activity_setting_device_type

    override fun initView() {
        super.initView()
        selectImageViewList.forEachIndexed { index, imgView ->
            imgView.tag = Contact.deviceTypeList[index]
            selectImageViewGroupList[index].setOnClickListener {
                // Reads the code back from the checkmark's tag, so a cell click selects the type
                // stored at the same index.
                notifySelectType(selectImageViewList[index].tag as Int)
            }
        }
        // The first selection comes from the bean in the intent.
        notifySelectType(bleSetNormalBean.deviceType)
        //重新设置ui
        val point = Point()
        windowManager.defaultDisplay.getSize(point)
        with(findViewById<GridLayout>(R.id.glDeviceType)) {
            // Each cell gets half the screen width and a third of the height left under the
            // toolbar, e.g. a 1080x1920 screen with a 168px toolbar gives 540x584 cells.
            for (i in 0..childCount - 1) {
                val item = getChildAt(i)
                val layoutParams = item.layoutParams
                layoutParams.width = point.x / 2
                layoutParams.height = (point.y -
                        supportFragmentManager.findFragmentById(R.id.toolbar)!!.view!!.measuredHeight
                        ) / 3
                item.layoutParams = layoutParams
            }
        }
    }

    override fun initToolbar() {
        super.initToolbar()
        findViewById<ImageView>(R.id.ivRight).visibility = View.GONE
        findViewById<TextView>(R.id.tvRight).text = getString(R.string.save)
        findViewById<TextView>(R.id.tvRight).setOnClickListener {
            // Cell clicks only change selectTag; the bean gets the new type only here, on save.
            bleSetNormalBean.deviceType = selectTag
            // 保存配置
            AgreementCommand.sendFrequentlySetCommand(bleSetNormalBean)
        }
        findViewById<TextView>(R.id.tvTitle).text = title
        findViewById<RelativeLayout>(R.id.rlLeftButton).setOnClickListener { finish() }
    }

    private fun notifySelectType(deviceType: Int) {
        selectImageViewList.forEach {
            // The tag holds a boxed Int, so this is equality on the type code. If no tag matches,
            // every checkmark hides and selectTag keeps its previous value.
            if (it.tag == deviceType) {
                it.visibility = View.VISIBLE
                selectTag = it.tag as Int
            } else {
                it.visibility = View.GONE
            }
        }
    }


}

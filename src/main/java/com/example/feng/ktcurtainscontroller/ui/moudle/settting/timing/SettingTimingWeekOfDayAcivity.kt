/*
 * Lets the user edit the days of the week of a BLE timing entry, which arrives as the
 * "bleTimingBean" intent extra, and hands the edited bean back as this activity's result. initView
 * loads the bean's dayOfWeekList into the adapter's list, where the user edits it. The toolbar OK
 * button copies that list back into the bean, returns the bean under the same key with RESULT_OK
 * and finishes.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting.timing

import android.app.Activity
import android.content.Intent
import android.view.View
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.adapter.SettingTimingWeekOfDayRecyclerAdapter
import com.example.feng.ktcurtainscontroller.base.BaseActivity
import com.example.feng.ktcurtainscontroller.bean.BleTimingBean
import kotlinx.android.synthetic.main.activity_setting_timing_weekofday.*

class SettingTimingWeekOfDayAcivity: BaseActivity() {

    var bleTimingBean: BleTimingBean? = null
    val weekOfDayRecyclerAdapter: SettingTimingWeekOfDayRecyclerAdapter by lazy { SettingTimingWeekOfDayRecyclerAdapter() }

    override fun getSetLayoutId(): Int {
        return R.layout.activity_setting_timing_weekofday
    }

    override fun initView() {
        super.initView()
        // The !! makes a missing extra throw here, so after this line the nullable field holds a
        // bean.
        bleTimingBean = intent.getParcelableExtra<BleTimingBean>("bleTimingBean")!!
        rvWeekOfDay.adapter = weekOfDayRecyclerAdapter
        // Clearing first means the adapter list holds only the bean's days, with nothing left from
        // before.
        weekOfDayRecyclerAdapter.dataList.clear()
        bleTimingBean?.let {
            weekOfDayRecyclerAdapter.dataList.addAll(it.dayOfWeekList)
        }
    }

    override fun initToolbar() {
        super.initToolbar()
        ivRight.visibility = View.GONE
        tvRight.text = getString(R.string.ok)
        tvRight.setOnClickListener {
            // A new ArrayList is built so the returned bean does not share the adapter's list
            // object.
            bleTimingBean?.dayOfWeekList = ArrayList(weekOfDayRecyclerAdapter.dataList)
            val intent = Intent()
            intent.putExtra("bleTimingBean",bleTimingBean)
            setResult(Activity.RESULT_OK,intent)
            finish()
        }
    }
}

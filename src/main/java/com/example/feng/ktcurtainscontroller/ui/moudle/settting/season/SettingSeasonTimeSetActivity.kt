/*
 * Lets the user pick an hour and minute for one season's start or end, and returns the choice to
 * the caller through setResult. The bean, seasonType and timeMode extras decide which stored time
 * is preselected on the two wheel pickers. OK reads the wheels back and finishes with RESULT_OK,
 * carrying hour and minute extras. Cancel finishes without setting a result, so the caller
 * receives RESULT_CANCELED.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting.season

import android.app.Activity
import android.content.Intent
import android.view.View

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseActivity
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.tool.MyTimeSetTool

import kotlinx.android.synthetic.main.activity_season_time_set.*

class SettingSeasonTimeSetActivity : BaseActivity() {
    val bleSetNormalBean: BleSetNormalBean by lazy {
        intent.getParcelableExtra<BleSetNormalBean>("bleSetNormalBean")
    }
    // These hold the chosen time. They stay 0 when seasonType or timeMode matches no branch, so
    // both pickers then start at position 0.
    var hour=0
    var minute=0
    override fun initToolbar() {
        super.initToolbar()
        ivRight.visibility=View.GONE
        tvRight.visibility=View.GONE
        tvTitle.text=getString(R.string.setTime)
    }

    override fun getSetLayoutId(): Int {
        return R.layout.activity_season_time_set
    }

    override fun initView() {
        super.initView()
        //初始化选择器
        wpTimeHour.data = MyTimeSetTool.hourList
        wpTimeMinute.data = MyTimeSetTool.minList
        initTimeView(bleSetNormalBean)
        // refreshTime must run first, so that the extras carry the wheel selection rather than the
        // preselected values.
        tvOK.setOnClickListener {
            refreshTime()
            val timeRes= Intent()
            timeRes.putExtra("hour",hour)
            timeRes.putExtra("minute",minute)
            setResult(Activity.RESULT_OK,timeRes)
            finish()
        }
        tvCancel.setOnClickListener { finish() }
    }
    // Maps each wheel's position back through its list; for example, hour position 7 gives
    // hourList[7].toInt().
    private fun refreshTime(){
        hour=MyTimeSetTool.hourList[wpTimeHour.currentItemPosition].toInt()
        minute=MyTimeSetTool.minList[wpTimeMinute.currentItemPosition].toInt()

    }
    private fun initTimeView(bleSetNormalBean: BleSetNormalBean){
        val seasonType=intent.getIntExtra("seasonType", SettingSeasonSwitchActivity.SUMMER_TYPE)
        if (seasonType== SettingSeasonSwitchActivity.SUMMER_TYPE){
            val timeMode=intent.getIntExtra("timeMode", SettingSeasonSetActivity.Season_Start_Mode)
            if (timeMode==SettingSeasonSetActivity.Season_Start_Mode){
                hour= bleSetNormalBean.summerLightStartHour
                minute=bleSetNormalBean.summerLightStartMinute
            }else  if (timeMode== SettingSeasonSetActivity.Season_End_Mode){
                hour= bleSetNormalBean.summerLightEndHour
                minute=bleSetNormalBean.summerLightEndMinute
            }

        }else if (seasonType==SettingSeasonSwitchActivity.WINTER_TYPE) {
            val timeMode=intent.getIntExtra("timeMode", SettingSeasonSetActivity.Season_Start_Mode)
            if (timeMode== SettingSeasonSetActivity.Season_Start_Mode){
                hour= bleSetNormalBean.winterLightStartHour
                minute=bleSetNormalBean.winterLightStartMinute
            }else if (timeMode== SettingSeasonSetActivity.Season_End_Mode){
                hour= bleSetNormalBean.winterLightEndHour
                minute=bleSetNormalBean.winterLightEndMinute
            }


        }
        // The stored values are used directly as wheel positions. This only agrees with
        // refreshTime while the item at index n of each list reads as n; for example, a stored
        // start of 7:30 selects positions 7 and 30.
        wpTimeHour.setSelectedItemPosition(hour)
        wpTimeMinute.setSelectedItemPosition(minute)

    }
}

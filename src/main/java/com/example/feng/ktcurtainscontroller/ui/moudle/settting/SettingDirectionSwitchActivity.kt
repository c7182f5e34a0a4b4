/*
 * Shows one switch for the curtain's direction setting and saves it to the device over BLE.
 * initView seeds selectTag from bleSetNormalBean.direction and mirrors the switch into it as 1 for
 * on and 0 for off. The toolbar save button writes selectTag back to the bean and sends it.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting

import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseSettingActivity
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand

class SettingDirectionSwitchActivity : BaseSettingActivity() {
    var selectTag = 0
    override fun getSetLayoutId(): Int = R.layout.activity_setting_direction

    override fun initView() {
        super.initView()
        selectTag = bleSetNormalBean.direction
        findViewById<View>(R.id.rlDirectionSwitch).findViewById<TextView>(R.id.tvItemName).text = getString(R.string.directionSwitch)
        val mSw = findViewById<View>(R.id.rlDirectionSwitch).findViewById<Switch>(R.id.mSw)
        // Only a stored direction of 1 shows as on; any other value starts the switch off, and
        // toggling it then yields only 0 or 1.
        mSw.isChecked = selectTag == 1
        mSw.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) selectTag = 1
            else selectTag = 0
        }
    }

    override fun initToolbar() {
        super.initToolbar()
        findViewById<TextView>(R.id.tvRight).text = getString(R.string.save)
        findViewById<ImageView>(R.id.ivRight).visibility = View.GONE
        findViewById<TextView>(R.id.tvRight).setOnClickListener {
            bleSetNormalBean.direction = selectTag
            // 保存配置
            AgreementCommand.sendFrequentlySetCommand(bleSetNormalBean)
        }
    }


}

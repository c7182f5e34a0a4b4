/*
 * Lets the user turn one on/off option on or off, and sends it to the device only when Save is
 * tapped. The option is stored as an int in bleSetNormalBean.operationSwitch: 0 shows the switch
 * checked and 1 shows it unchecked. The switch listener changes only selectTag. The toolbar's
 * right text then writes selectTag into the bean and passes the bean to
 * AgreementCommand.sendFrequentlySetCommand.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting

import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseSettingActivity
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand

/**
 * @usage    操作开关
 */
class SettingOperationSwitchActivity : BaseSettingActivity() {
    /**
     * Pending value, 0 for checked and 1 for unchecked, kept apart from the bean until Save.
     */
    var selectTag = 0

    override fun getSetLayoutId(): Int = R.layout.activity_setting_operation_switch

    override fun initView() {
        super.initView()
        selectTag = bleSetNormalBean.operationSwitch
        findViewById<View>(R.id.rlOperation).findViewById<TextView>(R.id.tvItemName).text = getString(R.string.operationSwitch)
        val switchOperation = findViewById<View>(R.id.rlOperation).findViewById<Switch>(R.id.switchOperation)
        // Any stored value other than 0, such as 1 or 2, shows the switch unchecked.
        switchOperation.isChecked = selectTag==0
        switchOperation.setOnCheckedChangeListener { _,isChecked->
            if (isChecked){
                selectTag = 0
            }else{
                selectTag = 1
            }
        }
    }

    override fun initToolbar() {
        super.initToolbar()
        findViewById<TextView>(R.id.tvRight).text = getString(R.string.save)
        findViewById<ImageView>(R.id.ivRight).visibility = View.GONE
        findViewById<TextView>(R.id.tvRight).setOnClickListener {
            // This is the only line here that changes the bean, so toggling without tapping Save
            // leaves the stored option as it was.
            bleSetNormalBean.operationSwitch = selectTag
            AgreementCommand.sendFrequentlySetCommand(bleSetNormalBean)
        }
    }
}

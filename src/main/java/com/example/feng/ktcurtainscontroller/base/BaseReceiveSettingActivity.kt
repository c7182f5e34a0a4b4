/*
 * Base for screens that take settings from a device. It reads the bleDeviceMac extra once on
 * create. Then, on create and on every resume, it reloads that device's BleSetNormalBean from
 * BleUtils.correspondBleList, closing with a toast when none is stored.
 */
package com.example.feng.ktcurtainscontroller.base

import android.widget.Toast

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.ble.BleUtils

/**
 * 接受指令Activity
 */
abstract class BaseReceiveSettingActivity : BaseActivity() {
    var deviceMac: String? = null
    var bleSetNormalBean: BleSetNormalBean? = null

    override fun sonActivityOnCreate() {
        super.sonActivityOnCreate()
        // The !! throws if the extra is missing, so the activity must be started with
        // bleDeviceMac.
        deviceMac = intent.getStringExtra("bleDeviceMac")!!
        notifyDataSetChanged()
    }

    override fun onResume() {
        // Reloading before super.onResume means sonActivityOnResume, called from there, sees the
        // refreshed bean.
        notifyDataSetChanged()
        super.onResume()
    }

    /**
     * 初始化数据
     */
    fun notifyDataSetChanged() {
        bleSetNormalBean = BleSetNormalBean.findBleDeviceBean(deviceMac!!, BleUtils.correspondBleList)?.bleSetNormalBean

        if (bleSetNormalBean == null) {
            val hStr = getString(R.string.connectErr_2)
            Toast.makeText(this@BaseReceiveSettingActivity
                    , hStr
                    , Toast.LENGTH_SHORT)
                    .show()
            this@BaseReceiveSettingActivity.finish()
        }
    }

}

/*
 * Static checks on a BleSetNormalBean's position value and its light-device flag.
 */
package com.example.feng.ktcurtainscontroller.tool

import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean

class MyBleConfigInspect {
    companion object {
        fun limitInspect(bleSetNormalBean: BleSetNormalBean?): Boolean {
            // A null bean returns true, because both safe calls give null, which equals neither
            // 255 nor -1.
            return bleSetNormalBean?.devicePercentPosition != 255 && bleSetNormalBean?.devicePercentPosition != -1
        }

        fun limitLightDevice(bleSetNormalBean: BleSetNormalBean): Boolean {
            return bleSetNormalBean.isHaveLightDevice
        }
    }

}

/*
 * Keeps a shared in-memory list of saved BLE devices, refilled from the DAO's findAll, and looks
 * up a device in it by MAC.
 */
package com.example.feng.ktcurtainscontroller.tool

import android.content.Context

import com.example.feng.ktcurtainscontroller.bean.BleSaveBean
import com.example.feng.ktcurtainscontroller.sqlite.DAO.factory.BleDAOFactory

class SqlTools {
    companion object {
        val saveBleDeviceList = arrayListOf<BleSaveBean>()

        fun updataDevice(context: Context) {
            saveBleDeviceList.clear()
            saveBleDeviceList.addAll(BleDAOFactory.getBleBeanDAOInstance(context).findAll())
        }

        fun findSaveBleDevice(
            context: Context,
            deviceMac: String
        ): BleSaveBean? {
            // Reloads before every lookup, so the result follows the database and the shared list
            // is replaced as a side effect.
            updataDevice(context)
            saveBleDeviceList.forEach {
                if (it.bleMac == deviceMac) {
                    return it
                }
            }
            // Null means no saved device has this exact MAC string.
            return null
        }

    }
}

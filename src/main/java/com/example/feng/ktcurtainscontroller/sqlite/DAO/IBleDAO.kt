package com.example.feng.ktcurtainscontroller.sqlite.DAO

import com.example.feng.ktcurtainscontroller.bean.BleSaveBean

/**
 * 已保存设备的存取, one row per MAC.
 */
interface IBleDAO {
    /**
     * 保存设备; a device whose MAC is already saved gets the new name and password in place.
     */
    fun insert(bleSaveBean: BleSaveBean)

    /**
     * 所有已保存的设备, in the order they were first saved.
     */
    fun findAll(): List<BleSaveBean>

    /**
     * 删除设备; true when a row was deleted.
     */
    fun delete(mac: String): Boolean
}

/*
 * Saves devices in the device table with one row per MAC. insert updates or adds the row inside
 * one transaction, findAll reads the rows back in row-id order, and delete removes a row by MAC.
 * It works through the shared DBHelper instance.
 */
package com.example.feng.ktcurtainscontroller.sqlite.DAO.impl

import android.content.ContentValues
import android.content.Context

import com.example.feng.ktcurtainscontroller.bean.BleSaveBean
import com.example.feng.ktcurtainscontroller.sqlite.DBHelper
import com.example.feng.ktcurtainscontroller.sqlite.DAO.IBleDAO

class BleBeanDAOImpl(context: Context) : IBleDAO {

    private val dbHelper = DBHelper.getInstance(context)

    override fun insert(bleSaveBean: BleSaveBean) {
        val values = ContentValues().apply {
            put(DBHelper.DEVICE_NAME, bleSaveBean.bleName)
            put(DBHelper.DEVICE_PASSWORD, bleSaveBean.blePassword)
        }
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            // Update first, so a saved device keeps its row and its place in findAll.
            val updated = db.update(DBHelper.TABLE_DEVICE, values, "${DBHelper.DEVICE_MAC} = ?", arrayOf(bleSaveBean.bleMac))
            // Zero updated rows means the MAC is new. Only then is the MAC column added and a row
            // inserted; insertOrThrow throws on failure, which skips setTransactionSuccessful.
            if (updated == 0) {
                values.put(DBHelper.DEVICE_MAC, bleSaveBean.bleMac)
                db.insertOrThrow(DBHelper.TABLE_DEVICE, null, values)
            }
            // Without this mark, endTransaction rolls back both the update and the insert.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun findAll(): List<BleSaveBean> {
        val list = ArrayList<BleSaveBean>()
        // Ordering by _id keeps first-save order, because insert never changes the id of an
        // existing row; updating "A" to "A2" leaves it ahead of "B".
        dbHelper.readableDatabase.query(DBHelper.TABLE_DEVICE,
                arrayOf(DBHelper.DEVICE_NAME, DBHelper.DEVICE_MAC, DBHelper.DEVICE_PASSWORD),
                null, null, null, null, DBHelper.DEVICE_ID).use { cursor ->
            while (cursor.moveToNext()) {
                // Columns are read by their index in the projection: 0 is name, 1 is MAC, 2 is
                // password. bleState is not stored, so it comes back false.
                list.add(BleSaveBean(cursor.getString(0), cursor.getString(1), cursor.getInt(2)))
            }
        }
        return list
    }

    override fun delete(mac: String): Boolean {
        return dbHelper.writableDatabase.delete(DBHelper.TABLE_DEVICE, "${DBHelper.DEVICE_MAC} = ?", arrayOf(mac)) > 0
    }
}

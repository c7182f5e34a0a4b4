/*
 * Keeps scenes in two tables. There is one scene row per scene holding its name, and one
 * scene_device row for each device in it, holding that device's name, MAC, password and target
 * position, tied to the scene by scene_id. insert and updateBySName first write the scene row and
 * then pass its id to addDevices. findAll rebuilds each SceneBean by running a second query per
 * scene for its device rows. Deleting a scene row removes its device rows through the foreign key.
 */
package com.example.feng.ktcurtainscontroller.sqlite.DAO.impl

import android.content.ContentValues
import android.content.Context

import com.example.feng.ktcurtainscontroller.bean.BleSaveBean
import com.example.feng.ktcurtainscontroller.bean.SceneBean
import com.example.feng.ktcurtainscontroller.bean.SceneOperationBean
import com.example.feng.ktcurtainscontroller.sqlite.DBHelper
import com.example.feng.ktcurtainscontroller.sqlite.DAO.ISceneDAO

class SceneDAOImpl(context: Context) : ISceneDAO {

    private val dbHelper = DBHelper.getInstance(context)

    override fun insert(sceneBean: SceneBean) {
        val values = ContentValues().apply { put(DBHelper.SCENE_NAME, sceneBean.name) }
        // The row id that insert returns becomes the scene_id of every device row. A second scene
        // with the same name gets a row of its own, since the name column is not unique.
        addDevices(dbHelper.writableDatabase.insert(DBHelper.TABLE_SCENE, null, values), sceneBean)
    }

    override fun findAll(): List<SceneBean> {
        val db = dbHelper.readableDatabase
        val list = ArrayList<SceneBean>()
        db.query(DBHelper.TABLE_SCENE, arrayOf(DBHelper.SCENE_ID, DBHelper.SCENE_NAME),
                null, null, null, null, DBHelper.SCENE_ID).use { scenes ->
            while (scenes.moveToNext()) {
                // The device list starts empty and is filled from scene_device in _id order, which
                // is the order addDevices wrote the devices in.
                val sceneBean = SceneBean(scenes.getString(1), ArrayList())
                db.query(DBHelper.TABLE_SCENE_DEVICE,
                        arrayOf(DBHelper.SCENE_DEVICE_NAME, DBHelper.SCENE_DEVICE_MAC, DBHelper.SCENE_DEVICE_PASSWORD, DBHelper.SCENE_DEVICE_POSITION),
                        "${DBHelper.SCENE_DEVICE_SCENE_ID} = ?", arrayOf(scenes.getLong(0).toString()),
                        null, null, DBHelper.SCENE_DEVICE_ID).use { devices ->
                    while (devices.moveToNext()) {
                        // Columns are read by their projection index: 0 name, 1 MAC, 2 password, 3
                        // position. bleState is not stored, so it reads back false.
                        sceneBean.sceneOperationBeans.add(SceneOperationBean(
                                BleSaveBean(devices.getString(0), devices.getString(1), devices.getInt(2)),
                                devices.getInt(3)))
                    }
                }
                list.add(sceneBean)
            }
        }
        return list
    }

    override fun delete(name: String): Boolean {
        // The scene's devices go with it (ON DELETE CASCADE).
        return dbHelper.writableDatabase.delete(DBHelper.TABLE_SCENE, "${DBHelper.SCENE_NAME} = ?", arrayOf(name)) > 0
    }

    override fun updateBySName(newScene: SceneBean, oldName: String) {
        val db = dbHelper.writableDatabase
        // Every scene named oldName is rewritten, so any duplicates with that name all take the
        // new name and the new devices.
        db.query(DBHelper.TABLE_SCENE, arrayOf(DBHelper.SCENE_ID), "${DBHelper.SCENE_NAME} = ?", arrayOf(oldName),
                null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                val sceneId = cursor.getLong(0).toString()
                val values = ContentValues().apply { put(DBHelper.SCENE_NAME, newScene.name) }
                // The scene keeps its row and id, so findAll still lists it in its original place.
                db.update(DBHelper.TABLE_SCENE, values, "${DBHelper.SCENE_ID} = ?", arrayOf(sceneId))
                // The old device rows are dropped before addDevices writes the new ones. A device
                // missing from newScene therefore leaves the scene instead of lingering.
                db.delete(DBHelper.TABLE_SCENE_DEVICE, "${DBHelper.SCENE_DEVICE_SCENE_ID} = ?", arrayOf(sceneId))
                addDevices(cursor.getLong(0), newScene)
            }
        }
    }

    /**
     * Writes one scene_device row per SceneOperationBean, in list order. Each row takes its
     * device's MAC, name and password plus the position that device moves to.
     */
    private fun addDevices(sceneId: Long, sceneBean: SceneBean) {
        sceneBean.sceneOperationBeans.forEach {
            val values = ContentValues().apply {
                put(DBHelper.SCENE_DEVICE_SCENE_ID, sceneId)
                put(DBHelper.SCENE_DEVICE_MAC, it.bleDevice.bleMac)
                put(DBHelper.SCENE_DEVICE_NAME, it.bleDevice.bleName)
                put(DBHelper.SCENE_DEVICE_PASSWORD, it.bleDevice.blePassword)
                put(DBHelper.SCENE_DEVICE_POSITION, it.deviceMovePosition)
            }
            dbHelper.writableDatabase.insert(DBHelper.TABLE_SCENE_DEVICE, null, values)
        }
    }
}

package com.example.feng.ktcurtainscontroller.sqlite.DAO

import com.example.feng.ktcurtainscontroller.bean.SceneBean

/**
 * 场景的存取, a scene being known by its name
 */
interface ISceneDAO {
    fun insert(sceneBean: SceneBean)

    /**
     * 所有场景及其设备, in the order they were saved
     */
    fun findAll(): List<SceneBean>

    /**
     * true when a scene was deleted
     */
    fun delete(name: String): Boolean

    /**
     * the scene named oldName takes newScene's name and devices
     */
    fun updateBySName(newScene: SceneBean, oldName: String)
}

/*
 * Returns a new SceneDAOImpl on every call, passing the application context instead of the context
 * it was given.
 */
package com.example.feng.ktcurtainscontroller.sqlite.DAO.factory

import android.content.Context

import com.example.feng.ktcurtainscontroller.sqlite.DAO.ISceneDAO
import com.example.feng.ktcurtainscontroller.sqlite.DAO.impl.SceneDAOImpl

object SceneDAOFactory {
    fun getSceneDAOInstance(context: Context): ISceneDAO {
        return SceneDAOImpl(context.applicationContext)
    }
}

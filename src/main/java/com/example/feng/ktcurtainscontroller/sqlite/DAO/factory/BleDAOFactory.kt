/*
 * Builds a new BleBeanDAOImpl on each call, always bound to the application context instead of the
 * caller's context.
 */
package com.example.feng.ktcurtainscontroller.sqlite.DAO.factory

import android.content.Context

import com.example.feng.ktcurtainscontroller.sqlite.DAO.IBleDAO
import com.example.feng.ktcurtainscontroller.sqlite.DAO.impl.BleBeanDAOImpl

object BleDAOFactory {
    fun getBleBeanDAOInstance(context: Context): IBleDAO {
        return BleBeanDAOImpl(context.applicationContext)
    }
}

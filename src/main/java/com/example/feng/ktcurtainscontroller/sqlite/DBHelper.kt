package com.example.feng.ktcurtainscontroller.sqlite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * 数据库: the saved devices, and the scenes with the devices each one moves and to which position.
 * One helper per application is shared by both DAOs (getInstance).
 */
class DBHelper private constructor(private val appContext: Context) :
    SQLiteOpenHelper(appContext, DB_NAME, null, DB_VERSION) {

    companion object {
        const val DB_NAME = "curtains.db"
        const val DB_VERSION = 1

        //已保存的设备
        const val TABLE_DEVICE = "ble_device"
        const val DEVICE_ID = "_id"
        const val DEVICE_MAC = "mac"
        const val DEVICE_NAME = "name"
        const val DEVICE_PASSWORD = "password"

        //场景
        const val TABLE_SCENE = "scene"
        const val SCENE_ID = "_id"
        const val SCENE_NAME = "name"

        //场景中的设备及其位置
        const val TABLE_SCENE_DEVICE = "scene_device"
        const val SCENE_DEVICE_ID = "_id"
        const val SCENE_DEVICE_SCENE_ID = "scene_id"
        const val SCENE_DEVICE_MAC = "mac"
        const val SCENE_DEVICE_NAME = "name"
        const val SCENE_DEVICE_PASSWORD = "password"
        const val SCENE_DEVICE_POSITION = "position"

        private var instance: DBHelper? = null

        /**
         * A new helper is made when the application context changes (as between Robolectric
         * tests); the old one is closed.
         */
        @Synchronized
        fun getInstance(context: Context): DBHelper {
            val app = context.applicationContext ?: context
            val current = instance
            if (current != null && current.appContext === app) return current
            current?.close()
            return DBHelper(app).also { instance = it }
        }
    }

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // scene_device rows go with their scene.
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE_DEVICE (" +
                "$DEVICE_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "$DEVICE_MAC TEXT NOT NULL UNIQUE, " +
                "$DEVICE_NAME TEXT NOT NULL, " +
                "$DEVICE_PASSWORD INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE $TABLE_SCENE (" +
                "$SCENE_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "$SCENE_NAME TEXT NOT NULL)")
        db.execSQL("CREATE TABLE $TABLE_SCENE_DEVICE (" +
                "$SCENE_DEVICE_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "$SCENE_DEVICE_SCENE_ID INTEGER NOT NULL REFERENCES $TABLE_SCENE($SCENE_ID) ON DELETE CASCADE, " +
                "$SCENE_DEVICE_MAC TEXT NOT NULL, " +
                "$SCENE_DEVICE_NAME TEXT NOT NULL, " +
                "$SCENE_DEVICE_PASSWORD INTEGER NOT NULL, " +
                "$SCENE_DEVICE_POSITION INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only version 1 exists so far.
    }
}

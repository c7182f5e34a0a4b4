/*
 * One step of a scene: a saved BLE device paired with an Int move position, Parcelable so
 * SceneBean can nest it inside its own parcel.
 */
package com.example.feng.ktcurtainscontroller.bean

import android.os.Parcel
import android.os.Parcelable

data class SceneOperationBean(var bleDevice: BleSaveBean, var deviceMovePosition:Int):Parcelable {
    /**
     * Reads the nested BleSaveBean before the Int, mirroring writeToParcel; the !! throws if no
     * device was read back.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable<BleSaveBean>(BleSaveBean::class.java.classLoader)!!,
        parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(bleDevice, flags)
        parcel.writeInt(deviceMovePosition)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SceneOperationBean> {
        override fun createFromParcel(parcel: Parcel): SceneOperationBean {
            return SceneOperationBean(parcel)
        }

        override fun newArray(size: Int): Array<SceneOperationBean?> {
            return arrayOfNulls(size)
        }
    }


}

/*
 * A named scene made of SceneOperationBean entries, Parcelable so it can pass between Android
 * components in Intents or Bundles.
 */
package com.example.feng.ktcurtainscontroller.bean

import android.os.Parcel
import android.os.Parcelable

data class SceneBean(var name:String ,var sceneOperationBeans: ArrayList<SceneOperationBean>):Parcelable {
    /**
     * Reads name then list, the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readArrayList(SceneOperationBean::class.java.classLoader) as ArrayList<SceneOperationBean>) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        // writeList stores each entry as a Parcelable; the constructor restores them with
        // SceneOperationBean's class loader.
        parcel.writeList(sceneOperationBeans as List<Any?>)
        }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SceneBean> {
        override fun createFromParcel(parcel: Parcel): SceneBean {
            return SceneBean(parcel)
        }

        override fun newArray(size: Int): Array<SceneBean?> {
            return arrayOfNulls(size)
        }
    }

}

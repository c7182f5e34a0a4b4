package com.example.feng.ktcurtainscontroller.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * A device saved in the database: name, mac and password. bleState (是否已连接) is not stored
 * there and starts false; it is parcelled along with the rest.
 */
data class BleSaveBean(var bleName: String, var bleMac: String, var blePassword: Int) : Parcelable {

    var bleState: Boolean = false

    /**
     * Reads in writeToParcel's order: name, mac, password, then the state.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt()) {
        bleState = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(bleName)
        parcel.writeString(bleMac)
        parcel.writeInt(blePassword)
        parcel.writeByte(if (bleState) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BleSaveBean> {
        override fun createFromParcel(parcel: Parcel): BleSaveBean {
            return BleSaveBean(parcel)
        }

        override fun newArray(size: Int): Array<BleSaveBean?> {
            return arrayOfNulls(size)
        }
    }
}

package com.example.feng.ktcurtainscontroller.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 一条定时: on/off, the position (0..100) the curtain moves to, the days it repeats on and the
 * time. dayOfWeekList holds seven flags, Monday first (week0..week6).
 */
data class BleTimingBean(
    var timingState: Boolean = false,//定时开关
    var timingDevicePosition: Int? = 0,//定时到达的位置
    var dayOfWeekList: ArrayList<Boolean> = ArrayList(List(7) { false }),//周一到周日
    var hour: Int = 0,
    var minute: Int = 0
) : Parcelable {

    /**
     * Reads in writeToParcel's order.
     */
    constructor(parcel: Parcel) : this(
        parcel.readByte() != 0.toByte(),
        parcel.readValue(Int::class.java.classLoader) as Int?,
        ArrayList(parcel.createBooleanArray()!!.toList()),
        parcel.readInt(),
        parcel.readInt())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (timingState) 1 else 0)
        // writeValue keeps a null position null.
        parcel.writeValue(timingDevicePosition)
        parcel.writeBooleanArray(dayOfWeekList.toBooleanArray())
        parcel.writeInt(hour)
        parcel.writeInt(minute)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BleTimingBean> {
        override fun createFromParcel(parcel: Parcel): BleTimingBean {
            return BleTimingBean(parcel)
        }

        override fun newArray(size: Int): Array<BleTimingBean?> {
            return arrayOfNulls(size)
        }
    }
}

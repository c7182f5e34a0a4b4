/*
 * Holds one BLE curtain device's settings (motion, limits, size, type, summer and winter light
 * schedules, timings) and makes them Parcelable so they can travel between Android components. The
 * companion keeps these settings in the shared BleUtils.correspondBleList, where each entry is
 * matched by the BleDevice MAC address. Lookups return the stored settings or a fresh default
 * object. Updates replace or append the list entry first, then post a BleCorrespondEvent on the
 * default EventBus. The Parcel constructor must read fields in exactly the order writeToParcel
 * writes them.
 */
package com.example.feng.ktcurtainscontroller.bean

import android.os.Parcel
import android.os.Parcelable
import com.clj.fastble.data.BleDevice
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.event.BleCorrespondEvent
import org.greenrobot.eventbus.EventBus

/**
 * As a data class, equals, hashCode and copy cover every constructor field, including bleDevice
 * and timingList. A new instance starts with -1 in most Int fields, -11 in deviceType, 17 in both
 * light levels and an empty timing list.
 */
data class BleSetNormalBean(
    var bleDevice: BleDevice,
    var bleDeviceTempName: String = bleDevice.name ?: "",
    var direction: Int = -1,//窗帘运行方向
    var operationSwitch: Int = -1,//启动和关闭状态
    var topLimitIsOk: Boolean = false,
    var bottomLimitIsOk: Boolean = false,

    var deviceSpeed: Int = -1,
    var devicePercentPosition: Int = -1,//窗帘的运行百分比位置
    var deviceLength: Int = -1,
    var deviceDiameter: Int = -1,
    var deviceType: Int = -11,//窗帘类型
    var deviceElectric: Int = 0,

    var isHaveLightDevice: Boolean = false,

    var summerSeasonState: Boolean = false,
    var summerLightSeasonState: Byte = 0.toByte(),
    var summerLightLevel: Byte = 17.toByte(),
    var summerLightStartHour: Int = -1,
    var summerLightStartMinute: Int = -1,
    var summerLightEndHour: Int = -1,
    var summerLightEndMinute: Int = -1,

    var winterSeasonState: Boolean = false,
    var winterLightSeasonState: Byte = 0.toByte(),
    var winterLightLevel: Byte = 17.toByte(),
    var winterLightStartHour: Int = -1,
    var winterLightStartMinute: Int = -1,
    var winterLightEndHour: Int = -1,
    var winterLightEndMinute: Int = -1,

    var timingList: ArrayList<BleTimingBean> = ArrayList()
) : Parcelable {

    /**
     * Reads back the 28 values in the same order writeToParcel wrote them. Each readValue is cast
     * to a non-null type, and the device is forced with !!, so a null or misaligned entry throws
     * here rather than yielding a partial object.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(BleDevice::class.java.classLoader)!!,
        parcel.readValue(String::class.java.classLoader) as String,
        parcel.readValue(Int::class.java.classLoader) as Int,
        parcel.readValue(Int::class.java.classLoader) as Int,
        parcel.readValue(Boolean::class.java.classLoader) as Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as Boolean,
        parcel.readValue(Int::class.java.classLoader) as Int,
        parcel.readValue(Int::class.java.classLoader) as Int,
        parcel.readValue(Int::class.java.classLoader) as Int,
        parcel.readValue(Int::class.java.classLoader) as Int,
        parcel.readValue(Int::class.java.classLoader) as Int,
        parcel.readValue(Int::class.java.classLoader) as Int,
        parcel.readValue(Boolean::class.java.classLoader) as Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as Boolean,
        parcel.readValue(Byte::class.java.classLoader) as Byte,
        parcel.readValue(Byte::class.java.classLoader) as Byte,
        parcel.readValue(Int::class.java.classLoader) as Int,
        parcel.readValue(Int::class.java.classLoader) as Int,
        parcel.readValue(Int::class.java.classLoader) as Int,
        parcel.readValue(Int::class.java.classLoader) as Int,
        parcel.readValue(Boolean::class.java.classLoader) as Boolean,
        parcel.readValue(Byte::class.java.classLoader) as Byte,
        parcel.readValue(Byte::class.java.classLoader) as Byte,
        parcel.readValue(Int::class.java.classLoader) as Int,
        parcel.readValue(Int::class.java.classLoader) as Int,
        parcel.readValue(Int::class.java.classLoader) as Int,
        parcel.readValue(Int::class.java.classLoader) as Int,
        parcel.readArrayList(BleTimingBean::class.java.classLoader) as ArrayList<BleTimingBean>
    )

    /**
     * writeValue stores a type tag before each boxed value, which is what lets readValue in the
     * Parcel constructor rebuild Int, Boolean, Byte and String. Adding a field means adding it at
     * the same position in both places.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(bleDevice, flags)
        parcel.writeValue(bleDeviceTempName)
        parcel.writeValue(direction)
        parcel.writeValue(operationSwitch)
        parcel.writeValue(topLimitIsOk)
        parcel.writeValue(bottomLimitIsOk)
        parcel.writeValue(deviceSpeed)
        parcel.writeValue(devicePercentPosition)
        parcel.writeValue(deviceLength)
        parcel.writeValue(deviceDiameter)
        parcel.writeValue(deviceType)
        parcel.writeValue(deviceElectric)
        parcel.writeValue(isHaveLightDevice)
        parcel.writeValue(summerSeasonState)
        parcel.writeValue(summerLightSeasonState)
        parcel.writeValue(summerLightLevel)
        parcel.writeValue(summerLightStartHour)
        parcel.writeValue(summerLightStartMinute)
        parcel.writeValue(summerLightEndHour)
        parcel.writeValue(summerLightEndMinute)
        parcel.writeValue(winterSeasonState)
        parcel.writeValue(winterLightSeasonState)
        parcel.writeValue(winterLightLevel)
        parcel.writeValue(winterLightStartHour)
        parcel.writeValue(winterLightStartMinute)
        parcel.writeValue(winterLightEndHour)
        parcel.writeValue(winterLightEndMinute)
        // writeList writes each element through writeValue, so every BleTimingBean must be a type
        // Parcel can write.
        parcel.writeList(timingList as List<Any?>)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that Android looks up
     * when unparceling this class.
     */
    companion object CREATOR : Parcelable.Creator<BleSetNormalBean> {
        override fun createFromParcel(parcel: Parcel): BleSetNormalBean {
            return BleSetNormalBean(parcel)
        }

        override fun newArray(size: Int): Array<BleSetNormalBean?> {
            return arrayOfNulls(size)
        }

        /**
         * For a MAC already in correspondBleList this returns the shared stored object, so edits
         * to it change the list entry directly. Otherwise it returns a new default instance that
         * is not added to the list until updataBleSerNormalBean is called with it.
         */
        fun findBleSerNormalBean(bleDevice: BleDevice): BleSetNormalBean {
            val findBleDeviceBean = findBleDeviceBean(bleDevice.mac, BleUtils.correspondBleList)
            if (findBleDeviceBean != null) {
                return findBleDeviceBean.bleSetNormalBean
            }
            return BleSetNormalBean(bleDevice)
        }

        /**
         * The list is updated before the event is posted, so subscribers that read
         * correspondBleList while handling BleCorrespondEvent see the new settings.
         */
        fun updataBleSerNormalBean(newBleSetNormalBean: BleSetNormalBean) {
            addOrUpdataBleDeviceBean(BleUtils.correspondBleList, newBleSetNormalBean)
            EventBus.getDefault()
                .post(BleCorrespondEvent(newBleSetNormalBean))
        }

        /**
         * 往list中添加或者更新deviceBean数据
         */
        fun addOrUpdataBleDeviceBean(
            deviceList: ArrayList<BleDeviceBean>,
            bleSetNormalBean: BleSetNormalBean
        ) {
            // The return inside this inline forEach exits the whole function. Only the first entry
            // with a matching MAC is replaced, and the append below runs only when no entry
            // matched, including when the list is empty.
            deviceList.forEach {
                if (it.bleDevice.mac == bleSetNormalBean.bleDevice.mac) {
                    it.bleSetNormalBean = bleSetNormalBean
                    return
                }
            }
            deviceList.add(BleDeviceBean(bleSetNormalBean.bleDevice, bleSetNormalBean))
        }

        /**
         * 移除deviceList中deviceMac相同的数据
         */
        fun removeBleDeviceBean(
            deviceMac: String,
            deviceList: ArrayList<BleDeviceBean>
        ) {
            deviceList.forEach {
                if (it.bleDevice.mac == deviceMac) {
                    // Returning right after the removal means the iterator is never advanced past
                    // a modified list, so no ConcurrentModificationException occurs. Only the
                    // first matching entry is removed, and a missing MAC leaves the list
                    // unchanged.
                    deviceList.remove(it)
                    return
                }
            }
        }

        /**
         * 通过deviceMac在deviceList中寻找数据
         */
        fun findBleDeviceBean(
            deviceMac: String,
            deviceList: ArrayList<BleDeviceBean>
        ): BleDeviceBean? {
            // This is a linear scan that returns the first entry whose MAC equals deviceMac, or
            // null for an empty list or no match.
            deviceList.forEach {
                if (it.bleDevice.mac == deviceMac) {
                    return it
                }
            }
            return null
        }

    }


}

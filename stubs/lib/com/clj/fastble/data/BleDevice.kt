// Stand-in for the FastBle library (not served by any registry): a BLE peripheral as seen by a scan
// or named by MAC for a connect.
package com.clj.fastble.data

import android.bluetooth.BluetoothDevice
import android.os.Parcel
import android.os.Parcelable
import java.util.Objects

/**
 * deviceName defaults to the name the system knows for device; mac to its address.
 */
class BleDevice(
    val device: BluetoothDevice?,
    var rssi: Int = 0,
    deviceName: String? = null,
    mac: String? = null
) : Parcelable {

    private val deviceName: String? = deviceName ?: systemName(device)

    val mac: String = mac ?: device?.address ?: ""

    /**
     * Left platform-typed on purpose, like a Java getter: it is null for a device that advertises
     * no name, and the app both compares it with null and assigns it to String.
     */
    val name get() = Objects.toString(deviceName, null)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(device, flags)
        parcel.writeInt(rssi)
        parcel.writeString(deviceName)
        parcel.writeString(mac)
    }

    override fun describeContents() = 0

    override fun toString() = "BleDevice{name=$deviceName, mac=$mac, rssi=$rssi}"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BleDevice> {
            @Suppress("DEPRECATION")
            override fun createFromParcel(parcel: Parcel) = BleDevice(
                parcel.readParcelable(BluetoothDevice::class.java.classLoader),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString()
            )

            override fun newArray(size: Int) = arrayOfNulls<BleDevice>(size)
        }

        /** Reading the name needs BLUETOOTH_CONNECT on newer systems; without it there is none. */
        private fun systemName(device: BluetoothDevice?): String? =
            try {
                device?.name
            } catch (e: SecurityException) {
                null
            }
    }
}

/*
 * Companion helpers look up and edit device lists by MAC and close a connection through the
 * `BleUtils` owned by `BluetoothService.instance`. Each lookup or removal acts on the first
 * matching MAC only.
 */
package com.example.feng.ktcurtainscontroller.ble

import com.clj.fastble.data.BleDevice
import com.example.feng.ktcurtainscontroller.bean.BleDeviceBean
import com.example.feng.ktcurtainscontroller.service.BluetoothService

class Bletools{
    companion object {
        fun findBleDevice(deviceMac:String, deviceList:ArrayList<BleDeviceBean>):BleDeviceBean?{
            for (deviceBean in deviceList){
                if (deviceBean.bleDevice.mac == deviceMac){
                    return deviceBean
                }
            }
            return null
        }
        fun removeBleDeviceBean(deviceMac:String, deviceList:ArrayList<BleDeviceBean>){
            for (deviceBean in deviceList){
                if (deviceBean.bleDevice.mac == deviceMac){
                    // Returning right after the removal ends the for-each loop, so the list is
                    // never iterated again after it changes.
                    deviceList.remove(deviceBean)
                    return
                }
            }
        }
        fun removeBleDevice(deviceMac:String, deviceList:ArrayList<BleDevice>){
            for (device in deviceList){
                if (device.mac == deviceMac){
                    deviceList.remove(device)
                    return
                }
            }
        }
        /**
         * Does nothing if the service instance is null or the MAC is not in `connectedBleList`.
         */
        fun closeConnect(mac:String){
            val blueService=BluetoothService.instance
            if (blueService!=null){
                val noticeBean=findBleDevice(mac, BleUtils.connectedBleList)
                if (noticeBean!=null){
                    blueService.bleUtils.closeConnect(noticeBean.bleDevice)
                }
            }
        }
        /**
         * Replaces a same-MAC entry in place, keeping its position, or else appends: [A,B] updated
         * with a new B gives [A,B′]; with C it gives [A,B,C].
         */
        fun updateAddBleDevice(bleDevice: BleDevice, list:ArrayList<BleDevice>){
            val len=list.size
            for (i in 0 until len){
                if (list[i].mac == bleDevice.mac){
                    list.set(i,bleDevice)
                    return
                }
            }
            list.add(bleDevice)
        }
    }
}

/*
 * Turns a device type code into a localized name and checks a packet's trailing XOR checksum.
 */
package com.example.feng.ktcurtainscontroller.tool

import android.content.Context

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.remote.Contact
import kotlin.experimental.xor

class TextTool {
    companion object {
        /**
         * 通过设备类型获取字符串
         */
        fun getDeviceTypeString(context: Context,deviceType: Int) :String{
            // Starts from the baiye string, so an unknown type code gets the same name as baiye.
            var result = context.getString(R.string.device_baiye)
            if (deviceType == Contact.baiye_TYPE) {
                result = context.getString(R.string.device_baiye)
            } else if (deviceType == Contact.chuizhi_TYPE) {
                result = context.getString(R.string.device_vertical)
            } else if (deviceType == Contact.fengchao_TYPE) {
                result = context.getString(R.string.device_fengchao)
            } else if (deviceType == Contact.xianggelila_TYPE) {
                result = context.getString(R.string.device_xianggelila)
            }else if (deviceType == Contact.juanlian_TYPE){
                result = context.getString(R.string.device_juan)
            }else if (deviceType == Contact.rousha_TYPE){
                result = context.getString(R.string.device_rousha)
            }
            return result
        }

        /**
         * 计算校验值并返回结果
         */
        fun jiaoyan(data:ByteArray):Boolean{
            var calJY = 0x00.toByte()
            // XORs every byte except the last, which holds the expected value. For example, [0x01,
            // 0x02, 0x03] gives 0x01 xor 0x02 = 0x03, which matches, so the result is true.
            for (i in 0 until data.size - 1) {
                calJY = calJY.xor(data[i])
            }
            // An empty array makes the index -1 and throws, and a one-byte array passes only when
            // that byte is 0.
            return calJY == data[data.size-1]
        }

    }
}

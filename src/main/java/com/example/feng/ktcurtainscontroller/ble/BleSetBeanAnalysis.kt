/*
 * Decodes curtain-controller BLE frames, whose byte at index 1 selects the frame type by
 * comparison with Contact constants. dataIsComplete checks whether the newest received chunk holds
 * a whole frame. analysisData writes decoded fields into the caller's BleSetNormalBean and returns
 * that same instance. getNotifyInfoAnalysis posts EventBus events; for move, speed and electric
 * frames it first acknowledges the device through requestToDevice. getSendInfoRequest turns the
 * device's reply to a sent command into a BleSendRequestEvent.
 */
package com.example.feng.ktcurtainscontroller.ble

import android.util.Log

import com.evnovio.kutil.ByteUtils
import com.clj.fastble.data.BleDevice
import com.example.feng.ktcurtainscontroller.bean.BleElectricEvent
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.bean.BleTimingBean
import com.example.feng.ktcurtainscontroller.event.BleConfigSetEvent
import com.example.feng.ktcurtainscontroller.event.BleDeviceMoveEvent
import com.example.feng.ktcurtainscontroller.event.BleSendRequestEvent
import com.example.feng.ktcurtainscontroller.event.BleSpeedEvent
import com.example.feng.ktcurtainscontroller.event.BleTimingEvent
import com.example.feng.ktcurtainscontroller.remote.Contact

import org.greenrobot.eventbus.EventBus

import kotlin.math.abs

class BleSetBeanAnalysis {
    companion object {
        fun dataIsComplete(dataArray: List<ByteArray>): Boolean {
            // Only the last chunk is checked, and it needs at least 3 bytes so that its length
            // byte at index 2 exists.
            if (dataArray.isEmpty() || dataArray[dataArray.size - 1].size < 3)
                return false
            // The frame is complete when the payload length in byte 2 plus 4 equals the chunk
            // size; for example, byte 2 = 6 matches a 10-byte chunk.
            return dataArray[dataArray.size - 1][2] + 4 == dataArray[dataArray.size - 1].size
        }

        /**
         * The bean is changed in place and returned; an unmatched type byte leaves it unchanged.
         * Callers must pass at least 2 bytes, because data[1] is read before any size check.
         */
        fun analysisData(data: ByteArray, bleSetNormalBean: BleSetNormalBean): BleSetNormalBean {
            when {
                data[1] == Contact.command_Notify_Head_Type_Move -> {
                    if (data.size < 5) return bleSetNormalBean
                    // The position is read from byte 4 as a signed value.
                    bleSetNormalBean.devicePercentPosition =  data[4].toInt()
                }

                data[1] == Contact.command_Notify_Head_Type_Speed -> {
                    if (data.size < 5) return bleSetNormalBean
                    bleSetNormalBean.deviceSpeed = data[4].toInt()
                    // In speed frames, byte 3 holds flags at bit 1 (direction), bit 2 (operation
                    // switch) and bit 3 (light). For example, 0x0A gives direction 1, switch 0 and
                    // light true.
                    bleSetNormalBean.direction = (data[3].toInt() and 0b00000010) shr 1
                    bleSetNormalBean.operationSwitch = (data[3].toInt() and 0b00000100) shr 2
                    bleSetNormalBean.isHaveLightDevice = ((data[3].toInt() and 0b00001000) shr 3) == 1
                }

                data[1] == Contact.command_Notify_Head_Type_electric -> {
                    if (data.size < 9) return bleSetNormalBean
                    // Masking with 0xFF reads the byte as unsigned 0 to 255, so 0xC8 gives 200
                    // rather than -56.
                    bleSetNormalBean.deviceElectric = data[7].toInt() and 0x000000FF
                }

                data[1] == Contact.command_Notify_Head_Type_Find_Normal -> {
                    if (data.size < 10) return bleSetNormalBean
                    // In this frame the flags in byte 3 sit one bit lower than in speed frames:
                    // bit 0 is direction, bit 1 the switch, bit 2 the top limit, bit 3 the bottom
                    // limit and bit 4 the light.
                    bleSetNormalBean.direction = data[3].toInt() and  0b00000001
                    bleSetNormalBean.operationSwitch = (data[3].toInt() and 0b00000010) shr 1
                    bleSetNormalBean.topLimitIsOk = (data[3].toInt() and 0b00000100) shr 2 == 1
                    bleSetNormalBean.bottomLimitIsOk = (data[3].toInt() and 0b0001000) shr 3 == 1
                    bleSetNormalBean.isHaveLightDevice = ((data[3].toInt() and 0b00010000) shr 4) == 1
                    bleSetNormalBean.deviceSpeed = data[4].toInt()
                    bleSetNormalBean.devicePercentPosition = data[5].toInt()
                    // Bytes 6 and 7 form a big-endian 16-bit length; 0x01, 0x2C gives 256 + 44 =
                    // 300.
                    bleSetNormalBean.deviceLength  = ((data[6].toInt() shl 8) and 0x0000FF00) + (data[7].toInt() and 0x000000FF)
                    bleSetNormalBean.deviceDiameter = data[8].toInt()
                    // The type is the high nibble of byte 9, so after the 0xFF mask it falls in 0
                    // to 15.
                    bleSetNormalBean.deviceType = abs((data[9].toInt() and 0xFF) shr 4)
                }

                data[1] == Contact.command_Notify_Head_Type_Find_Timing -> {
                    if (data.size < 3) return bleSetNormalBean
                    // A declared length of zero means no entries, so the stored list is emptied.
                    if (data[2] == 0x00.toByte()) {
                        bleSetNormalBean.timingList.clear()
                        return bleSetNormalBean
                    }
                    // The entry count is the smaller of the declared length / 5 and the number of
                    // whole 5-byte entries after the 3 header bytes. For example, byte 2 = 10 with
                    // an 11-byte frame gives min(2, 1) = 1, so no read goes past the end of the
                    // frame.
                    val size = minOf(data[2] / 5, (data.size - 3) / 5)
                    bleSetNormalBean.timingList.clear()
                    for (index in 0 until size) {
                        // There are seven day flags, filled from bits 0 to 6 of the mask byte.
                        val list = ArrayList((0..6).toList().map { false })

                        // Each timing entry is 5 bytes; the weekday bit mask sits at offset 5
                        list[0] = (data[5 * index + 5].toInt() and 0b00000001) != 0
                        list[1] = ((data[5 * index + 5].toInt() and 0b00000010) shr 1) != 0
                        list[2] = ((data[5 * index + 5].toInt() and 0b00000100) shr 2) != 0
                        list[3] = ((data[5 * index + 5].toInt() and 0b00001000) shr 3) != 0
                        list[4] = ((data[5 * index + 5].toInt() and 0b00010000) shr 4) != 0
                        list[5] = ((data[5 * index + 5].toInt() and 0b00100000) shr 5) != 0
                        list[6] = ((data[5 * index + 5].toInt() and 0b01000000) shr 6) != 0

                        // Entry i starts at byte 5i+3. Offset 0 is an on flag (true only when the
                        // byte equals 1), offset 2 is the day mask, and offsets 1, 3 and 4 are
                        // passed as signed ints.
                        bleSetNormalBean.timingList.add(
                            BleTimingBean(
                                data[5 * index + 3] == 1.toByte(),
                                data[5 * index + 4].toInt(),
                                list,
                                data[5 * index + 6].toInt(),
                                data[5 * index + 7].toInt()
                            )
                        )

                        // Returning after the last entry gives the same result as leaving the
                        // loop.
                        if (index == size - 1) return bleSetNormalBean
                    }
                }

                data[1] == Contact.command_Notify_Head_Type_Find_Season -> {
                    // Season frames need 20 bytes. Shorter frames are logged as hex and leave the
                    // bean untouched; bytes 11 and 19 are not read.
                    if (data.size < 20) {
                        Log.i("Error", "错误的数据为：${ByteUtils.formatHexStringList(data).joinToString()}")
                        return bleSetNormalBean
                    } else {
                        bleSetNormalBean.summerSeasonState = data[4] == 1.toByte() // 夏令状态
                        bleSetNormalBean.summerLightSeasonState = data[5] // 夏令时间状态
                        bleSetNormalBean.summerLightLevel = data[6] // 夏令时的光照等级
                        bleSetNormalBean.summerLightStartHour = data[7].toInt() // 夏令时光照等级的开始时间（小时）
                        bleSetNormalBean.summerLightStartMinute = data[8].toInt() // 夏令时光照等级的开始时间
                        bleSetNormalBean.summerLightEndHour = data[9].toInt() // 夏令时光照等级的结束时间
                        bleSetNormalBean.summerLightEndMinute = data[10].toInt() // 夏令时光照等级的结束时间
                        bleSetNormalBean.winterSeasonState = data[12] == 1.toByte() // 冬令状态
                        bleSetNormalBean.winterLightSeasonState = data[13] // 冬令时间状态
                        bleSetNormalBean.winterLightLevel = data[14] // 冬令时的光照等级
                        bleSetNormalBean.winterLightStartHour = data[15].toInt() // 冬令时光照等级的开始时间（小时）
                        bleSetNormalBean.winterLightStartMinute = data[16].toInt() // 冬令时光照等级的开始时间
                        bleSetNormalBean.winterLightEndHour = data[17].toInt() // 冬令时光照等级的结束时间
                        bleSetNormalBean.winterLightEndMinute = data[18].toInt() // 冬令时光照等级的结束时间
                    }
                }
            }
            return bleSetNormalBean
        }

        fun getSendInfoRequest(bleDevice: BleDevice, data: ByteArray) {
            // The head type is kept only when byte 1 is 10 and is 0 otherwise. Because of
            // short-circuiting, byte 3 is read only for type-10 replies.
            val headType  = if (data[1] == 10.toByte()) data[1] else 0.toByte()
            val sendSuccess  =  data[1] == 10.toByte() && data[3] == Contact.command_Notify_Content_Succese
            EventBus.getDefault().post(BleSendRequestEvent(bleDevice, headType, sendSuccess))
        }

        /**
         * Timing and season frames only post an event and are not acknowledged. Move, speed and
         * electric frames are acknowledged before their event is posted. Only the electric branch
         * checks the frame size; the move and speed branches read data[4] directly.
         */
        fun getNotifyInfoAnalysis(bleDevice: BleDevice, data: ByteArray){
            // 处理通知时的事务
            when {
                data[1] == Contact.command_Notify_Head_Type_Find_Timing -> {
                    EventBus.getDefault().post(BleTimingEvent(bleDevice))
                }

                data[1] == Contact.command_Notify_Head_Type_Find_Season -> {
                    EventBus.getDefault().post(BleConfigSetEvent(bleDevice))
                }

                data[1] == Contact.command_Notify_Head_Type_Move -> {
                    requestToDevice(data[1], bleDevice)
                    EventBus.getDefault().post(
                        BleDeviceMoveEvent(
                            bleDevice,
                            data[4].toInt()
                        )
                    )
                }

                data[1] == Contact.command_Notify_Head_Type_Speed -> {
                    requestToDevice(data[1], bleDevice)
                    EventBus.getDefault().post(
                        BleSpeedEvent(
                            bleDevice,
                            data[4].toInt(),
                            ((data[3].toInt() and 0b00001000) shr 3) == 1
                        )
                    )
                }

                data[1] == Contact.command_Notify_Head_Type_electric -> {
                    // Returning here skips both the acknowledgement and the event for a short
                    // electric frame.
                    if (data.size < 8) return
                    requestToDevice(data[1], bleDevice)
                    EventBus.getDefault().post(
                        BleElectricEvent(
                            bleDevice,
                            data[7].toInt() and 0x000000FF
                        )
                    )
                }
            }
        }

        /**
         * Echoes the received head type back to the device with a single success byte as the
         * payload.
         */
        private fun requestToDevice(deviceHeadType: Byte, device: BleDevice) {
            // 应答设备
            AgreementCommand.sendBleCommandNotHandshake(
                device,
                deviceHeadType,
                byteArrayOf(Contact.command_Notify_Content_Succese),
                true
            )
        }

    }
}

/*
 * Builds framed byte commands for the curtain controller and writes them to a BLE device through
 * BluetoothService's bleUtils, using the RX service and TX characteristic UUIDs from Contact.
 * Every frame is laid out as tag, head value, type byte, length byte, content, and one trailer
 * byte. Four builders differ only in that trailer and in the write callback. sendBleCommand uses
 * an XOR checksum and BleWriteCallbackImpl, and nearly every specific helper below packs its
 * content bytes and delegates to it. The companion holds no state, though the password helpers
 * also save the device's password to the local database.
 */
package com.example.feng.ktcurtainscontroller.ble

import android.content.Context
import android.util.Log
import com.evnovio.kutil.ByteUtils
import com.clj.fastble.data.BleDevice
import com.example.feng.ktcurtainscontroller.bean.BleSaveBean
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.callback.BleWriteCallbackImpl
import com.example.feng.ktcurtainscontroller.callback.BleWriteCallbackImplNotOperation
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.service.BluetoothService
import com.example.feng.ktcurtainscontroller.sqlite.DAO.factory.BleDAOFactory
import java.util.Calendar
import kotlin.experimental.xor

class AgreementCommand {
    companion object {
        val TAG = "AgreementCommand"
        /**
         * 向单片机发送主要命令
         * */

        fun sendBleCommand(bleDevice: BleDevice, headType: Byte, contentByteArrary: ByteArray) {

            val commandHead = byteArrayOf(Contact.command_Head_Value,headType)
            // The checksum is the XOR of the head value, the type, the length byte and every
            // content byte. Contact.command_Head_Tag is not included. The length is truncated to
            // its low 8 bits, so 300 content bytes would be announced as 44.
            var check = Contact.command_Head_Value xor headType xor contentByteArrary.size.toByte()
            contentByteArrary.forEach {
                check = (check xor it)
            }
            val commandCheck = byteArrayOf(check)
            val content = byteArrayOf(contentByteArrary.size.toByte())
            val commandArray = arrayOf(Contact.command_Head_Tag, commandHead, ByteUtils.sysByteMerge(content, contentByteArrary), commandCheck)
            // If BluetoothService.instance or its bleUtils is null, nothing is written and no
            // error is raised. The lambda handed to BleWriteCallbackImpl rebuilds and resends the
            // identical frame; when it runs is decided by that callback class.
            BluetoothService.instance?.bleUtils?.write(bleDevice, Contact.RX_SERVICE_UUID,
                    Contact.TX_CHAR_UUID, ByteUtils.sysByteMerge(* commandArray),
                    BleWriteCallbackImpl({ sendBleCommand(bleDevice, headType, contentByteArrary) }, bleDevice)
            )
        }

        /**
         * 向单片机发送主要命令
         * */
        fun sendBleCommandNotWriteImpl(bleDevice: BleDevice, headType: Byte, contentByteArrary: ByteArray) {


            val commandHead = byteArrayOf(Contact.command_Head_Value,headType)
            // This is the same frame and checksum as sendBleCommand; XOR order does not matter.
            // Only the callback differs, so no resend lambda is attached.
            var check = headType xor Contact.command_Head_Value xor contentByteArrary.size.toByte()
            contentByteArrary.forEach {
                check = (check xor it)
            }
            val commandCheck = byteArrayOf(check)
            val content = byteArrayOf(contentByteArrary.size.toByte())
            val commandArray = arrayOf(Contact.command_Head_Tag, commandHead, ByteUtils.sysByteMerge(content, contentByteArrary), commandCheck)


            BluetoothService.instance?.bleUtils?.write(bleDevice, Contact.RX_SERVICE_UUID,
                    Contact.TX_CHAR_UUID, ByteUtils.sysByteMerge(* commandArray),
                    BleWriteCallbackImplNotOperation()
            )
        }

        /**
         * 向单片机发送校验命令
         * */
        fun sendBleCommandNotHandshake(bleDevice: BleDevice,
                                       headType: Byte,
                                       contentByteArrary: ByteArray,
                                       isOK:Boolean) {


            val commandHead = byteArrayOf(Contact.command_Head_Value,headType)
            // The trailer is a fixed success or failure verification byte instead of the XOR
            // checksum.
            val check = if(isOK){Contact.command_Foot_Verification_Succese
            }else{Contact.command_Foot_Verification_Failure}
            val commandCheck = byteArrayOf(check)
            val content = byteArrayOf(contentByteArrary.size.toByte())
            val commandArray = arrayOf(Contact.command_Head_Tag, commandHead, ByteUtils.sysByteMerge(content, contentByteArrary), commandCheck)
            BluetoothService.instance?.bleUtils?.write(bleDevice, Contact.RX_SERVICE_UUID,
                    Contact.TX_CHAR_UUID, ByteUtils.sysByteMerge(* commandArray),
                    BleWriteCallbackImpl({ sendBleCommandNotHandshake(bleDevice, headType, contentByteArrary, isOK) }, bleDevice)
            )
        }
        /**
         * 向单片机发送校验命令
         * */
        fun sendBleCommandNotHandshakeNoWriteImpl(bleDevice: BleDevice,
                                       headType: Byte,
                                       contentByteArrary: ByteArray,
                                       isOK:Boolean) {


            // This duplicates sendBleCommandNotHandshake, but the write uses the callback without
            // a resend lambda.
            val commandHead = byteArrayOf(Contact.command_Head_Value,headType)
            val check = if(isOK){Contact.command_Foot_Verification_Succese
            }else{Contact.command_Foot_Verification_Failure}
            val commandCheck = byteArrayOf(check)
            val content = byteArrayOf(contentByteArrary.size.toByte())
            val commandArray = arrayOf(Contact.command_Head_Tag, commandHead, ByteUtils.sysByteMerge(content, contentByteArrary), commandCheck)
            BluetoothService.instance?.bleUtils?.write(bleDevice, Contact.RX_SERVICE_UUID,
                    Contact.TX_CHAR_UUID, ByteUtils.sysByteMerge(* commandArray),
                    BleWriteCallbackImplNotOperation()
            )
        }


        /**
         * 常用设置
         * */

        fun sendFrequentlySetCommand(bleSetNormalBean: BleSetNormalBean) {
            /**
             * data0，第1位为轨道方向，第2位为联动开关，第4位起为设备类型
             * data1，窗帘速度
             * data2，固定为0
             * data3，窗帘长度 高八位
             * data4，窗帘长度 低八位
             * data5，窗帘直径
             */
            var mainData1 = 0;
            // Bit 0 and bit 3 stay 0. Direction goes to bit 1, linkage to bit 2, and deviceType to
            // bits 4 and up. For example, direction 1, switch 1 and deviceType 2 give 2 + 4 + 32 =
            // 38 (0x26). Type bits above bit 7 are lost when the value is converted to a byte.
            mainData1 += 0                                  //保留位，固定为0
            mainData1 += (bleSetNormalBean.direction and 1) shl 1   //轨道方向位，0表示默认方向，1表示反方向
            mainData1 += (bleSetNormalBean.operationSwitch and 1) shl 2//操作联动位，0表示默认无联动，1开启联动
            mainData1 += 0                                  //保留位，固定为0
            mainData1 += bleSetNormalBean.deviceType shl 4

            // The length is split big-endian. For example, deviceLength 300 (0x012C) is sent as
            // 0x01 then 0x2C. Speed and diameter keep only their low 8 bits.
            val content = byteArrayOf(

                    mainData1.toByte(),
                    (bleSetNormalBean.deviceSpeed).toByte(),
                    (0).toByte(),
                    ((bleSetNormalBean.deviceLength and 0xFF00) shr 8).toByte(),
                    (bleSetNormalBean.deviceLength and 0x00FF).toByte(),
                    (bleSetNormalBean.deviceDiameter).toByte()
            )
            sendBleCommand(bleSetNormalBean.bleDevice,
                    Contact.command_Head_Type_Setting_Frequently, content)
        }


        /**
         * 密码控制
         * */

        fun sendPasswordCommand(bleDevice: BleDevice, password: Int) {


            // Only the low 16 bits of the password are sent, high byte first. For example, 70000
            // (0x11170) is sent as 0x11, 0x70, and the log then shows 4464 beside 70000.
            val passwordData0 = (password and 0x0000FF00) shr 8
            val passwordData1 = password and 0x000000FF

            Log.i("CommandPassword", "password: ${passwordData0 * 256 + passwordData1} passwordString:$password")

            sendBleCommand(
                    bleDevice, Contact.command_Head_Type_PassWord,
                    byteArrayOf((passwordData0).toByte(), (passwordData1).toByte())
            )
        }

        /**
         * 密码控制
         * */

        fun sendChangedPasswordCommand(context: Context, bleDevice: BleDevice, newPassword: Int) {

            // The new password is written to the database before the frame is sent, whatever the
            // write outcome. It is keyed by the device's name and MAC.
            val bleDAO = BleDAOFactory.getBleBeanDAOInstance(context)
            bleDAO.insert(BleSaveBean(bleDevice.name, bleDevice.mac, newPassword))

            // The split matches sendPasswordCommand; only the frame type differs.
            val passwordData0 = (newPassword and 0x0000FF00) shr 8
            val passwordData1 = newPassword and 0x000000FF

            Log.i("CommandPassword", "password: ${passwordData0 * 256 + passwordData1} passwordString:$newPassword")
            sendBleCommand(
                    bleDevice, Contact.command_Head_Type_PassWord_Change,
                    byteArrayOf((passwordData0).toByte(), (passwordData1).toByte())
            )
        }

        fun sendControlCommand(device: BleDevice, content: Byte) {
            // This sends a one-byte content frame under the literal type 0x0A.
            sendBleCommand(device, (0x0A).toByte(), byteArrayOf(content))
        }


        fun sendPasswordCommand(appContext: Context, bleDevice: BleDevice, devicePassword: Int) {
            // The frame is sent first; persistence follows and is skipped when the device has no
            // name.
            sendPasswordCommand(bleDevice, devicePassword)
            if(bleDevice.name == null) {
                Log.i("Command:", "数据库不进行存储,设备名称为null")
                return
            }
            val bleDao = BleDAOFactory.getBleBeanDAOInstance(appContext)
            val bleSaveBean = BleSaveBean(bleDevice.name, bleDevice.mac,
                    devicePassword)
            bleDao.insert(bleSaveBean)
        }

        /**
         * The position is truncated to one byte, so values above 255 wrap.
         */
        fun sendControlPercentCommand(device: BleDevice,movePosition: Int){
            sendBleCommand(device, Contact.command_Head_Type_Control_percent, byteArrayOf(movePosition.toByte()))
        }
        /**
         * 非重置时按mode置查询位；重置时清除限位状态并置重置位
         * */
        fun sendLimitStateOrResetCommand(limitState: Byte,mode: Int,device: BleDevice,isReset:Boolean) {
            // The content is always 3 bytes: limit state, query mask, reset flag.
            var limitStateData:Byte = limitState
            val stateFindData:Int
            val stateCheck:Int
            if(!isReset) {
                // A query sets the single bit for mode. For example, mode 2 gives mask 4 with
                // reset flag 0. A mode of 8 or more converts to a 0 byte.
                stateFindData = 1 shl mode
                stateCheck = 0
            }else{
                // A reset sends 0, 0, 1, discarding the limitState that was passed in.
                stateFindData = 0
                stateCheck = 1
                limitStateData = 0
            }
            sendChangeLimitStateCommand(device,
                    byteArrayOf(limitStateData, stateFindData.toByte(),stateCheck.toByte()));
        }

        fun sendNewNameCommand(device: BleDevice, newName: ByteArray) {
            // The name bytes go in as they are; the frame's length byte carries their count.
            sendBleCommand(device, Contact.command_Notify_Head_Type_NewName, newName)
        }

        fun sendFindElectricCommand(device: BleDevice){
            // The content is the single byte 1.
            sendBleCommand(device, Contact.command_Head_Type_electric, byteArrayOf(1.toByte()))
        }
        fun sendChangeSeasonCommand(device: BleDevice,contentByteArrary: ByteArray){
            sendBleCommand(device, Contact.command_Head_Type_Season, contentByteArrary)
        }

        fun sendChangeLimitStateCommand(device: BleDevice,contentByteArrary: ByteArray){
            sendBleCommand(device, Contact.command_Head_Type_LimitOrReset, contentByteArrary);
        }

        fun sendTimingCommand(device: BleDevice,contentByteArrary: ByteArray){
            sendBleCommand(device, Contact.command_Head_Type_Timing, contentByteArrary)
        }

        /**
         * This shares the type with sendTimingCommand but sends a fixed 7-byte content: slot tag,
         * 0, on/off flag (1 or 0), then four zero bytes.
         */
        fun sendTimingSwitchCommand(device: BleDevice,timingTag: Int,isOpen: Boolean){
            sendBleCommand(device, Contact.command_Head_Type_Timing,
                    byteArrayOf(timingTag.toByte(),0.toByte(),
                            (if(isOpen){1}else{0}).toByte(),
                            0.toByte(), 0.toByte(), 0.toByte(), 0.toByte()))
        }



        fun sendCurrentTimeCommand(device: BleDevice) {

            val calendar = Calendar.getInstance()
            // Calendar.HOUR runs 0–11, so adding 12 in the PM half yields 0–23. For example, 3 PM
            // gives 15. The time comes from Calendar.getInstance() in the default time zone.
            val hour = if(calendar.get(Calendar.AM_PM) == Calendar.AM) {
                calendar.get(Calendar.HOUR)
            }else {
                calendar.get(Calendar.HOUR) +12
            }
            val minute = calendar.get(Calendar.MINUTE)
            val second = calendar.get(Calendar.SECOND)

            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one maps Sunday to
            // 0 and Saturday to 6.
            val week = calendar.get(Calendar.DAY_OF_WEEK) -1
            sendBleCommand(device, Contact.command_Head_Type_SendTime, byteArrayOf(week.toByte(),
                    hour.toByte(), minute.toByte(), second.toByte())
            )
        }

        fun sendFindSetCommand(device: BleDevice){
            // The content is the single fixed byte from
            // Contact.command_content_Type_Setting_findAll.
            sendBleCommand(device,Contact.command_Head_Type_Setting_findAll,
                byteArrayOf(Contact.command_content_Type_Setting_findAll))        }
    }
}

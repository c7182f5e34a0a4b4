/*
 * Holds the fixed values of the curtain motor's Bluetooth protocol: the service and characteristic
 * UUIDs, the frame header bytes, the sent and notified type bytes, the reply and content bytes,
 * and the device type numbers. Nothing here changes at run time. A sent frame starts with
 * command_Head_Tag and command_Head_Value, followed by a type byte from the first group.
 * Notifications carry type bytes in the 0x21..0x27 range, so they never collide with the sent
 * types.
 */
package com.example.feng.ktcurtainscontroller.remote

/**
 * 蓝牙协议常量
 * Sent frames: tag, head value, type, length, content, check. Received frames start with 0x9a.
 */
object Contact {
    /**
     * One service with two characteristics: frames are written to TX_CHAR_UUID, and the motor's
     * answers arrive as notifications on RX_CHAR_UUID.
     */
    const val RX_SERVICE_UUID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e"
    const val TX_CHAR_UUID = "6e400002-b5a3-f393-e0a9-e50e24dcca9e"   //写
    const val RX_CHAR_UUID = "6e400003-b5a3-f393-e0a9-e50e24dcca9e"   //通知

    /**
     * 0xAA, like every value above 0x7F here, needs toByte because a Kotlin Byte only reaches 127.
     */
    val command_Head_Tag = byteArrayOf(0x55, 0xAA.toByte())
    const val command_Head_Value: Byte = 0xA5.toByte()

    // 发送指令类型
    const val command_Head_Type_PassWord: Byte = 0x01
    const val command_Head_Type_PassWord_Change: Byte = 0x02
    const val command_Head_Type_Setting_Frequently: Byte = 0x03
    const val command_Head_Type_LimitOrReset: Byte = 0x04
    const val command_Head_Type_Season: Byte = 0x05
    const val command_Head_Type_Timing: Byte = 0x06
    const val command_Head_Type_SendTime: Byte = 0x07
    const val command_Head_Type_electric: Byte = 0x08
    const val command_Head_Type_Setting_findAll: Byte = 0x09
    const val command_Head_Type_Control_percent: Byte = 0x0B

    // 通知类型
    const val command_Notify_Head_Type_Move: Byte = 0x21
    const val command_Notify_Head_Type_Speed: Byte = 0x22
    const val command_Notify_Head_Type_electric: Byte = 0x23
    const val command_Notify_Head_Type_Find_Normal: Byte = 0x24
    const val command_Notify_Head_Type_Find_Timing: Byte = 0x25
    const val command_Notify_Head_Type_Find_Season: Byte = 0x26
    const val command_Notify_Head_Type_NewName: Byte = 0x27

    // 应答结果 (chosen so that no one-byte reply gets the check byte 0x9a, where the app splits)
    const val command_Notify_Content_Succese: Byte = 0x01
    const val command_Notify_Content_Failure: Byte = 0x10
    /**
     * 0x12 to 0x15 are the replies of the limit-setting flow, and 0x16 is the reply to a reset.
     */
    const val command_Notify_Content_Limit_Set_Login: Byte = 0x12
    const val command_Notify_Content_Limit_Set_Succese: Byte = 0x13
    const val command_Notify_Content_Limit_Set_Failure: Byte = 0x14
    const val command_Notify_Content_Limit_Set_TimeOut: Byte = 0x15
    const val command_Notify_Content_Reset_Succese: Byte = 0x16

    // 季节光照开关状态: 位1 开启光照, 位0 关闭光照
    const val command_Notify_Content_Season_AllClose: Byte = 0x00
    /**
     * The values combine the two bits: 0x03 is 0x01 | 0x02, so both halves are switched on, and
     * 0x00 has neither.
     */
    const val command_Notify_Content_Season_Open2Stop_Close2Open: Byte = 0x01
    const val command_Notify_Content_Season_Open2Open_Close2Close: Byte = 0x02
    const val command_Notify_Content_Season_Open2Open_Close2Open: Byte = 0x03

    // 发送内容
    const val command_Send_Content_Control_Open: Byte = 0x01
    /**
     * Close is 0x02 and stop is 0x03. In JobsTest a jog shows up as 0x02 then 0x03 under frame
     * type 0x0A, and open shows up as 0x01.
     */
    const val command_Send_Content_Control_Close: Byte = 0x02
    const val command_Send_Content_Control_Stop: Byte = 0x03
    /**
     * These reuse 0x01..0x03 from the control contents. The frame's type byte, LimitOrReset rather
     * than a control type, tells them apart.
     */
    const val command_Send_Content_initLimit: Byte = 0x01
    const val command_Send_Content_saveLimit: Byte = 0x02
    const val conmmand_Send_Content_exitLimit: Byte = 0x03
    /**
     * Content byte paired with type 0x09 to request all settings in one go.
     */
    const val command_content_Type_Setting_findAll: Byte = 0x5A

    // 校验位固定值
    const val command_Foot_Verification_Succese: Byte = 0x31
    /**
     * The success value 0x31 ends the acknowledgement seen in JobsTest job04 (55 aa a5 23 01 01
     * 31). 0xCE is its bitwise complement, 0x31 = 00110001 and 0xCE = 11001110.
     */
    const val command_Foot_Verification_Failure: Byte = 0xCE.toByte()

    // 设备类型(四位)
    const val baiye_TYPE = 1
    const val chuizhi_TYPE = 2
    const val fengchao_TYPE = 3
    const val xianggelila_TYPE = 4
    const val juanlian_TYPE = 5
    const val rousha_TYPE = 6
    /**
     * Lists the six type numbers in ascending order, so index i holds type i + 1; for example,
     * index 4 is juanlian_TYPE, 5.
     */
    val deviceTypeList = listOf(baiye_TYPE, chuizhi_TYPE, fengchao_TYPE, xianggelila_TYPE, juanlian_TYPE, rousha_TYPE)
}

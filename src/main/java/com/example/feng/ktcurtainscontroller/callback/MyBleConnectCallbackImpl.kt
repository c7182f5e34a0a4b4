/*
 * Turns scan, connection, RSSI and notification callbacks into EventBus events. Scanned devices
 * are either connected at once when saved, or listed in BleUtils.scanDeviceInfoList when new and
 * named. Failed connections retry through bleUtils and then rescan, and disconnects also rescan.
 * After services are found, notifications are enabled. Notified bytes are then buffered per
 * connected device until complete. Each checked frame is treated as a password reply or parsed
 * into the device's settings bean.
 */
package com.example.feng.ktcurtainscontroller.callback

import android.os.Handler
import android.util.Log
import com.evnovio.kutil.ByteUtils
import com.clj.fastble.callback.BleRssiCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.example.feng.ktcurtainscontroller.bean.BleDeviceBean
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.bean.PasswordEvent
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.ble.BleSetBeanAnalysis
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.ble.Bletools
import com.example.feng.ktcurtainscontroller.event.NotifyDeviceRequestEvent
import com.example.feng.ktcurtainscontroller.event.ScanEvent
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.service.BluetoothService
import com.example.feng.ktcurtainscontroller.tool.SqlTools
import org.greenrobot.eventbus.EventBus
import kotlin.experimental.xor

class MyBleConnectCallbackImpl(var bleUtils: BleUtils) : BleRssiCallback(),MyBleScanCallback {

    var againConnectFail=0
    /**
     * The no-argument Handler uses the looper of the thread that builds this object, so every
     * delayed step below runs on that thread.
     */
    var delayHandler=Handler()
    /**
     * The Int codes are the ScanEvent types that listeners tell apart. The strings are the
     * messages sent with them. connect_fail is also posted by BleWriteCallbackImpl after repeated
     * write failures.
     */
    companion object {
        val  TAG="ConnectCallbackImpl"
        val  START_SCAN=880
        val  SCANNING = 881
        val  SCAN_COMPLETED=882
        val  CONNECT_FAIL=883
        val  DISCONNECTED=884
        val  SERVICES_DISCOVERED= 885
        val  RSSI_CONNECTED= 886

        val  connect_succese_msg="设备连接成功"
        val  connect_dis="连接断开"
        val  scan_one_device="扫描到设备"
        val scan_is_saved="扫描到已保存的设备"
        val  connect_fail="连接错误,通信到一半通信失败"
    }

    override fun onStartScan() {
        Log.i(TAG,"onScanStarted: 扫描开启")
        EventBus.getDefault().post(ScanEvent("开启扫描",START_SCAN))
    }

     /**
      * Each result is handled 100 ms later. A MAC found in SqlTools.saveBleDeviceList is connected
      * directly. Other devices pass through filterScanDevice and, if kept, go to
      * Bletools.updateAddBleDevice with BleUtils.scanDeviceInfoList.
      */
     override fun onScanning(scanResult: BleDevice) {
        Log.i(TAG,"onScanning: 扫描到了一个设备")
         delayHandler.postDelayed(object : Runnable {
             override fun run() {
                 if(isHaveSaveBleDevice(scanResult)){
                     BluetoothService.instance?.bleUtils?.connect(scanResult.mac)
                     EventBus.getDefault().post(ScanEvent(scan_is_saved,SCANNING,scanResult))
                 }else{
                     val bleDevice=filterScanDevice(scanResult)
                     bleDevice?.let {
                         Bletools.updateAddBleDevice(it, BleUtils.scanDeviceInfoList)
                         EventBus.getDefault().post(ScanEvent(scan_one_device,SCANNING,scanResult))
                     }
                 }
             }
         }, 100L)



    }


    override fun onScanComplete(scanResultList: List<BleDevice>) {
        Log.i(TAG,"onScanComplete: 扫描结束")
        EventBus.getDefault().post(ScanEvent("一轮扫描完成",SCAN_COMPLETED,deviceList=scanResultList))
    }


    override fun onConnectFail(scanResult: BleDevice) {
        Log.i(TAG,"onConnectError: 连接错误,稍后将重新扫描连接")
        if(BluetoothService.instance!=null){
            delayHandler.postDelayed(object : Runnable {
                override fun run() {
                    if(BluetoothService.instance!=null){
                        // Reconnects while the count is 0 to 4, so five attempts; after that it
                        // rescans, reports CONNECT_FAIL and starts counting again. A connection
                        // also starts the count again.
                        if (againConnectFail > 4) {
                            againConnectFail = 0
                            setAgainScan(scanResult)
                            EventBus.getDefault().post(ScanEvent("连接失败",CONNECT_FAIL,scanResult))
                        } else {
                            againConnectFail++
                            bleUtils.connect(scanResult.mac)
                        }
                    }
                }
            }, 100L)
        }
    }


     /**
      * The rescan waits 100 ms, so the DISCONNECTED event is posted before bleUtils.againScan
      * runs.
      */
     override fun onDisConnected(scanResult: BleDevice) {
        BleSetNormalBean.removeBleDeviceBean(scanResult.mac,BleUtils.correspondBleList)
        setAgainScan(scanResult)
        Log.i(TAG,"onDisConnected: 连接已断开")
        EventBus.getDefault().post(ScanEvent(connect_dis,DISCONNECTED,scanResult))

    }



    /**
     * The device leaves the scan list and the reconnect count resets. 500 ms later notifications
     * are enabled and SERVICES_DISCOVERED is posted.
     */
    override fun onServicesDiscovered(scanResult: BleDevice) {
         Bletools.removeBleDevice(scanResult.mac,BleUtils.scanDeviceInfoList)
         againConnectFail = 0
        Log.i(TAG,"onServicesDiscovered: 打开服务")
         delayHandler.postDelayed(object : Runnable {
             override fun run() {
                 bleUtils.setNotifyCharacteristic(scanResult)
                 EventBus.getDefault().post(ScanEvent(connect_succese_msg,SERVICES_DISCOVERED,scanResult))
             }
         }, 500L)

     }


    override fun onRssiFailure(exception: BleException?) {
    }


    override fun onRssiSuccess(rssi: Int) {
        EventBus.getDefault().post(ScanEvent("获取RSSI信号",RSSI_CONNECTED, rssi = rssi))
    }


    /**
     * Each chunk is added to the matching connected device's tempByteData. Only when the split
     * buffer is complete is it cleared and every frame handled; otherwise the bytes wait for the
     * next notification. Devices missing from connectedBleList are ignored.
     */
    override fun onGetNotifyDataChanged(bleDevice: BleDevice, data: ByteArray) {
        for (bleDeviceBean in BleUtils.connectedBleList){
            if(bleDeviceBean.bleDevice.mac==bleDevice.mac){
               saveTempData(bleDeviceBean,data)
                // tempByteData cannot be null here because saveTempData has just set it; the
                // buffer is split into frames on "9a".
                val dataArray = ByteUtils.separateTempByteArray("9a", bleDeviceBean.tempByteData!!)!!
                if (BleSetBeanAnalysis.dataIsComplete(dataArray)){
                    bleDeviceBean.tempByteData=null
                    var bleSetNormalBean=BleSetNormalBean.findBleSerNormalBean(bleDevice)
                    for(bs in dataArray) {
                        // The size check runs first because jiaoyan reads index 2 and the last
                        // byte. A failing frame is only logged, and later frames are still
                        // handled.
                        if (bs.size<4||!jiaoyan(bs)){
                            Log.i(TAG,"校验不通过")
                        }else {
                            // A password reply either asks for the settings 100 ms later or posts
                            // PasswordError. The return stops all remaining frames.
                            if(bs[1] == Contact.command_Head_Type_PassWord){
                                if(bs[3] == Contact.command_Notify_Content_Succese){
                                    delayHandler.postDelayed(object : Runnable {
                                        override fun run() {
                                             AgreementCommand.sendFindSetCommand(bleDevice)
                                        }
                                    }, 100L)
                                }else{
                                    EventBus.getDefault().post(PasswordEvent(bleDevice,PasswordEvent.PasswordError))
                                }
                                return
                            }else{
                                // The bean is carried through the loop, so each frame is analysed
                                // on top of the previous frame's result before it is stored.
                                bleSetNormalBean=BleSetBeanAnalysis.analysisData(bs,bleSetNormalBean)
                                BleSetNormalBean.updataBleSerNormalBean(bleSetNormalBean)
                                BleSetBeanAnalysis.getSendInfoRequest(bleDevice,bs)
                                BleSetBeanAnalysis.getNotifyInfoAnalysis(bleDevice,bs)
                                EventBus.getDefault().post(NotifyDeviceRequestEvent(bleDevice,bs))

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A frame passes outright if its last byte is either verification constant. Otherwise the XOR
     * of all bytes but the last must equal the last byte, and byte 2 must equal the length minus
     * 4. Example: 10 20 01 30 XORs to 01, so 10 20 01 30 01 passes, with byte 2 being 1 = 5 - 4.
     */
    private fun jiaoyan(data: ByteArray): Boolean {
        if(data[data.size-1]==Contact.command_Foot_Verification_Succese||data[data.size-1]== Contact.command_Foot_Verification_Failure){
            return true
        }else {
            var byte:Byte=0
            for (i in 0..data.size-2){
                byte= data[i] xor byte
            }
            if(byte==data[data.size-1]&&data[2].toInt()==data.size -4 ){
                return true
            }
        }
        return false
    }

    /**
     * The first chunk becomes the buffer, and later chunks are merged onto it with
     * ByteUtils.sysByteMerge; the same bean is returned.
     */
    private fun saveTempData(bleDeviceBean:BleDeviceBean,data:ByteArray):BleDeviceBean{
        if(bleDeviceBean.tempByteData==null){
            bleDeviceBean.tempByteData=data
        }else{
            bleDeviceBean.tempByteData=ByteUtils.sysByteMerge(bleDeviceBean.tempByteData!!,data)
        }
        return bleDeviceBean
    }

    /**
     * Drops unnamed or blank-named devices and any whose name equals a connected device's name.
     * Matching here is by name, not MAC.
     */
    private fun filterScanDevice(bleDevice: BleDevice):BleDevice?{
        if(bleDevice.name==null||bleDevice.name.isBlank()){
            return null
        }else {
            for ( bleDeviceBean in BleUtils.connectedBleList) {
                if(bleDevice.name==bleDeviceBean.bleDevice.name){
                    return null
                }
            }
        }
        return bleDevice
    }

    /**
     * Compares MACs only when the scanned device has a name, so an unnamed saved device counts as
     * unsaved and filterScanDevice then drops it.
     */
    private fun isHaveSaveBleDevice(bleDevice: BleDevice):Boolean{
        for(bleSaveBean in SqlTools.saveBleDeviceList){
            if (bleDevice.name!=null){
                if(bleSaveBean.bleMac==bleDevice.device?.address){
                    return true
                }
            }
        }
        return false
    }

    /**
     * Schedules bleUtils.againScan 100 ms later, and only while BluetoothService has an instance.
     */
    private fun setAgainScan(scanResult: BleDevice){
        if(BluetoothService.instance!=null){
            delayHandler.postDelayed(object : Runnable {
                override fun run() {
                    bleUtils.againScan()
                }
            }, 100L)
        }
    }

}

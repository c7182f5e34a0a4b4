/*
 * Wraps the FastBle `BleManager` singleton for this app's Bluetooth LE work: checking for and
 * enabling Bluetooth, setting scan rules, scanning, connecting, writing, subscribing to
 * notifications and disconnecting. Scan, connect and notify events are all forwarded to
 * `mBleScanCallback`. Connections run one at a time; further MACs wait in `connectDeviceQueue` and
 * are started when an attempt ends or a device is closed. The companion lists are shared by every
 * instance; the connect callbacks keep `connectedBleList` in step, and `closeAndClean` empties all
 * of them.
 */
package com.example.feng.ktcurtainscontroller.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.evnovio.kutil.ByteUtils
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleRssiCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.data.BleScanState
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import com.example.feng.ktcurtainscontroller.bean.BleDeviceBean
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.callback.MyBleConnectCallbackImpl
import com.example.feng.ktcurtainscontroller.callback.MyBleScanCallback
import com.example.feng.ktcurtainscontroller.remote.Contact
import java.util.ArrayDeque
import java.util.Queue
import java.util.UUID

class BleUtils{
    /**
     * True from the start of a `connect` call until that attempt succeeds, fails or reports a
     * disconnect; while it is true, new requests are queued.
     */
    var isConnecting=false
    /**
     * Overwritten by each successful connection and not cleared on disconnect, so it holds the
     * most recent connection's GATT.
     */
    var mGatt:BluetoothGatt?=null
    var mBleScanCallback:MyBleScanCallback=MyBleConnectCallbackImpl(this)
    private val TAG="BleUtils"
    companion object {
        /**
         * Companion lists are shared across all `BleUtils` instances; `connectedBleList` gains one
         * bean per successful connection, and the bean is removed by MAC on failure or disconnect.
         */
        val correspondBleList = ArrayList<BleDeviceBean>()
        val scanDeviceInfoList = ArrayList<BleDevice>()
        val connectedBleList = ArrayList<BleDeviceBean>()
    }
    /**
     * Bound to the main looper; used by `runOnMainThread` and for the delayed `closeConnect`.
     */
    private val threadHandler=Handler(Looper.getMainLooper())
    private var heartThread: Thread?=null

    /***
     * 使用队列缓存要连接的设备；
     */
    private val connectDeviceQueue:Queue<String> =ArrayDeque<String>()

    fun isSupportBle():Boolean{
        return BleManager.getInstance().isSupportBle
    }
    /**
     * Returns false as soon as the enable request is sent, without waiting for the user's answer.
     * `FLAG_ACTIVITY_NEW_TASK` lets the request start from a context that is not an Activity.
     */
    fun isOpenAndopenBle(context: Context):Boolean{
        if (!BleManager.getInstance().isBlueEnable){
            val intent =Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
            return false
        }
        return true
    }
    /**
     * The rule is installed with `initScanRule`, so it applies to scans started after this call.
     */
    fun setting(names:Array<String>?,mac:String?,uuids:Array<UUID>?,isAuto:Boolean,timeOutMS:Int){
        var bleScanRuleConfig=BleScanRuleConfig.Builder()
            .setServiceUuids(uuids) // 只扫描指定的服务的设备，可选
            .setDeviceMac(mac)                  // 只扫描指定mac的设备，可选
            .setAutoConnect(isAuto)      // 连接时的autoConnect参数，可选
            .setScanTimeOut(timeOutMS)              // 扫描超时时间，可选
            .build()
        BleManager.getInstance().initScanRule(bleScanRuleConfig)
    }
    fun scan(){
        // A scan starts only when the scanner is idle and Bluetooth is on; otherwise the method
        // returns and no callback fires.
        if (BleManager.getInstance().scanSate!= BleScanState.STATE_IDLE || !BleManager.getInstance().isBlueEnable){
            return
        }
        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                mBleScanCallback.onStartScan()
            }

            override fun onScanning(result: BleDevice) {
                mBleScanCallback.onScanning(result)
            }

            override fun onScanFinished(scanResultList: List<BleDevice>) {
                mBleScanCallback.onScanComplete(scanResultList)
            }
        })
    }
    fun cancelScan(){
        // The shared scan list is cleared even when no scan is running.
        scanDeviceInfoList.clear()
        if (BleManager.getInstance().scanSate!= BleScanState.STATE_IDLE){
            BleManager.getInstance().cancelScan()
        }
    }
    fun connect(scanResultMac: String){
        // Only one connection attempt runs at a time. Further MACs wait in the queue, with no
        // duplicate check, and are dequeued when an attempt ends or by closeConnect.
        if (isConnecting){
            connectDeviceQueue.offer(scanResultMac)
            return
        }
        // Set before the library call, so any connect issued from inside the callbacks below is
        // queued.
        isConnecting=true
        // Example: `connect(A)`, `connect(B)`, `connect(C)` queues B and C; when A succeeds or
        // fails, B is polled and started, and C follows after B.
        BleManager.getInstance().connect(scanResultMac, object : BleGattCallback() {
            override fun onConnectFail(bleDevice: BleDevice, exception: BleException?) {
                Log.i(TAG, "onConnectFail: 连接失败$exception")
                // A failed attempt also releases the isConnecting flag and starts the next queued MAC.
                Bletools.removeBleDeviceBean(scanResultMac, connectedBleList)
                isConnecting=false
                mBleScanCallback.onConnectFail(bleDevice)
                connectDeviceQueue.poll()?.let { connect(it) }
            }

            override fun onStartConnect() {
                Log.i(TAG, "onStartConnect: 开始连接")
            }

            override fun onConnectSuccess(bleDevice:BleDevice, gatt: BluetoothGatt, status: Int) {
                Log.i(TAG, "onConnectSuccess: 连接成功,fastBle已经打开服务")
                // A bean is added without checking whether one for this MAC already exists.
                connectedBleList.add(BleDeviceBean(bleDevice))
                isConnecting=false
                mGatt=gatt
                mBleScanCallback.onServicesDiscovered(bleDevice)
                connectDeviceQueue.poll()?.let { connect(it) }
            }

            override fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice, gatt: BluetoothGatt, status: Int) {
                Log.i(TAG, "onDisConnected: 断开连接")
                // Unlike the fail and success paths, this does not poll the queue, so queued MACs
                // wait for another attempt to end or for `closeConnect`.
                isConnecting=false
                var mac=device.mac
                Bletools.removeBleDeviceBean(mac, connectedBleList)
                mBleScanCallback.onDisConnected(device)
            }
        })
    }

    fun readRSSI(bleDevice: BleDevice,callback: BleRssiCallback){
        BleManager.getInstance().readRssi(bleDevice,callback)
    }
    fun write(bleDevice: BleDevice?, uuid_service: String, uuid_write: String, data: ByteArray, callbackImpl:BleWriteCallback){
        BleManager.getInstance().write(bleDevice,
            uuid_service,
            uuid_write,
            data, callbackImpl)
    }
    /**
     * Subscribes to the RX characteristic named in `Contact`; each incoming value is logged as hex
     * and forwarded with its device.
     */
    fun setNotifyCharacteristic(bleDevice: BleDevice){
        BleManager.getInstance().notify(bleDevice, Contact.RX_SERVICE_UUID, Contact.RX_CHAR_UUID,object : BleNotifyCallback() {
            override fun onNotifySuccess() {
            }

            override fun onNotifyFailure(exception: BleException) {
                Log.e(TAG, "notify过程中失败: $exception")
            }

            override fun onCharacteristicChanged(data: ByteArray) {
                //此时可以接受到设备的数据
                Log.i(TAG, "notify的设备 十六进制内容为："+ ByteUtils.formatHexStringList(data).joinToString())
                mBleScanCallback.onGetNotifyDataChanged(bleDevice,data)
            }

        })
    }

    /**
     * 重新扫描
     */
    fun againScan(){
        // Cancelling first lets the idle check in `scan` pass; if the state is still not idle,
        // `scan` returns without starting.
        cancelScan()
        scan()
    }

    /**
     * 关闭其中一个设备的连接,并将缓存中的下一个设备出队进行连接
     */
    fun closeConnect(device: BleDevice){
        BleManager.getInstance().disconnect(device)
        // The next MAC is dequeued whether or not an attempt is running; if one is, `connect` puts
        // it back at the tail of the queue.
        val equipMac=connectDeviceQueue.poll()
        if (equipMac!=null){
            connect(equipMac)
        }
    }
    /**
     * 关闭所有的连接并清空缓存
     */
    fun closeAndClean(){
        // Clears the queue and the shared lists before disconnecting every device and destroying
        // the manager; since the lists belong to the companion, every instance sees them empty.
        connectDeviceQueue.clear()
        connectedBleList.clear()
        correspondBleList.clear()
        scanDeviceInfoList.clear()
        BleManager.getInstance().disconnectAllDevice()
        BleManager.getInstance().destroy()
    }
    private fun runOnMainThread(runnable: Runnable) {
        // Runs the task inline on the main thread; otherwise it is posted to the main-thread
        // handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            threadHandler.post(runnable)
        }
    }
    private fun startHeartDisconnect(device: BleDevice) {
        // At most one watcher thread exists at a time. Each second it checks that the device is
        // still in `connectedBleList` and increments `disconnectTime` on its bean in
        // `correspondBleList`. From the sixth tick onward (0→6 after about 6 s), every tick
        // schedules `closeConnect` 2 s later on the main thread.
        if (heartThread == null) {
            heartThread = Thread(Runnable {
                while (true) {
                    val peer =Bletools.findBleDevice(device.mac, connectedBleList)
                    if (peer == null) {
                        break
                    }
                    try {
                        Thread.sleep(1000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    var bleDeviceBean=BleSetNormalBean.findBleDeviceBean(device.mac,BleUtils.correspondBleList)
                    if (bleDeviceBean != null) {
                        bleDeviceBean.disconnectTime++
                        if (bleDeviceBean.disconnectTime > 5) {
                            runOnMainThread(Runnable {
                                if (BleManager.getInstance().multipleBluetoothController != null) {
                                    threadHandler.postDelayed({ closeConnect(device) }, 2000)
                                }
                                heartThread=null
                            })
                        }
                    }
                }
                // Cleared when the loop ends, so a later call can start a new thread.
                heartThread=null
            })
            heartThread!!.start()
        }
    }
}

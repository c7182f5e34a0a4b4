/*
 * Shows the Bluetooth devices found by the ongoing scan in a list and keeps that list in step with
 * scan events posted on EventBus. The list is first filled from BleUtils.scanDeviceInfoList.
 * START_SCAN and SERVICES_DISCOVERED events rebuild it from that list, and SCANNING events append
 * one device. Tapping a device opens GuidePagerActivity for a result, and an OK result closes this
 * screen as well. The activity subscribes in init and unsubscribes in onDestroy.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.timely

import android.app.Activity
import android.content.Intent
import android.view.View
import com.evnovio.kutil.AppManager
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.adapter.TimelyScanDeviceRecyclerAdapter
import com.example.feng.ktcurtainscontroller.base.BaseActivity
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.callback.MyBleConnectCallbackImpl
import com.example.feng.ktcurtainscontroller.event.ScanEvent
import kotlinx.android.synthetic.main.activity_timely_scan.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivityForResult

class TimelyScanActivity : BaseActivity() {

    override fun getSetLayoutId(): Int {
        return R.layout.activity_timely_scan
    }

    override fun init() {
        super.init()
        EventBus.getDefault().register(this)
    }


    companion object{
        const val Guide_REQUEST = 9  //跳转到设置引导页的请求码
    }

    /**
     * Built lazily on first use. The click lambda gets the tapped item and passes its mac and this
     * activity's title to the guide page as extras.
     */
    private val scanDeviceRecyclerAdapter: TimelyScanDeviceRecyclerAdapter by lazy {
        TimelyScanDeviceRecyclerAdapter {
            startActivityForResult<GuidePagerActivity>(Guide_REQUEST,
                    "bleDeviceMac" to it.mac,
                    "lastActivity" to title)
        }
    }
    override fun initView() {
        super.initView()
        rvScanDevice.adapter = scanDeviceRecyclerAdapter

        rlLeftButton.setOnClickListener { finish() }
        ivRight.visibility = View.GONE
        tvTitle.text = title
        // Seeds the list with devices found before this screen opened, so an already finished scan
        // still shows results.
        scanDeviceRecyclerAdapter.dataList.addAll(BleUtils.scanDeviceInfoList)
        refreshProgressBar()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When the guide finishes with RESULT_OK, this screen closes too, so going back skips the
        // scan list.
        if (requestCode == Guide_REQUEST && resultCode== Activity.RESULT_OK){
            finish()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(scanEvent: ScanEvent) {
        // Events are handled only while this activity is the one AppManager reports as current;
        // class names are compared, so any other screen on top makes this a no-op.
        if (localClassName != AppManager.getAppManager().currentActivity().localClassName) return
        when (scanEvent.type) {
            MyBleConnectCallbackImpl.START_SCAN -> {
                scanDeviceRecyclerAdapter.dataList.clear()
                scanDeviceRecyclerAdapter.dataList.addAll(BleUtils.scanDeviceInfoList)
                refreshProgressBar()
            }
            MyBleConnectCallbackImpl.SCANNING -> {
                // SCANNING events are expected to carry a device, which is appended without
                // checking for duplicates.
                scanDeviceRecyclerAdapter.dataList.add(scanEvent.device!!)
                refreshProgressBar()
            }
            MyBleConnectCallbackImpl.SERVICES_DISCOVERED -> {
                scanDeviceRecyclerAdapter.dataList.clear()
                scanDeviceRecyclerAdapter.dataList.addAll(BleUtils.scanDeviceInfoList)
                refreshProgressBar()
            }
            else -> {
            }
        }
    }

    /**
     * Redraws the adapter, then shows the progress bar instead of the list while the list is
     * empty.
     */
    private fun refreshProgressBar() {
        scanDeviceRecyclerAdapter.notifyDataSetChanged()
        if (scanDeviceRecyclerAdapter.dataList.size != 0) {
            llProgressBar.visibility = View.GONE
            rvScanDevice.visibility = View.VISIBLE
        } else {
            llProgressBar.visibility = View.VISIBLE
            rvScanDevice.visibility = View.GONE
        }
    }
}

/*
 * Lists the known BLE devices that a scene does not use yet, so one can be picked and added to it.
 * initView reads the scene's existing operations from the launching intent. refreshData then drops
 * every device in BleUtils.correspondBleList whose MAC one of those operations already uses, and
 * fills the adapter with the rest. Tapping a device opens SceneDeviceControlActivity for a result.
 * The returned MAC and position become a SceneOperationBean that is passed back to the caller
 * before this screen closes.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.scene

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.adapter.SceneAddDeviceRecyclerAdapter
import com.example.feng.ktcurtainscontroller.base.BaseActivity
import com.example.feng.ktcurtainscontroller.bean.BleDeviceBean
import com.example.feng.ktcurtainscontroller.bean.BleSaveBean
import com.example.feng.ktcurtainscontroller.bean.SceneBean
import com.example.feng.ktcurtainscontroller.bean.SceneOperationBean
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.tool.SqlTools

import org.jetbrains.anko.startActivityForResult

/**
 *<pre>
 *     @description : 添加设备的列表页面
 *</pre>
 */
class SceneAddDeviceListActivity : BaseActivity() {
    override fun getSetLayoutId() = R.layout.activity_scene_device_add
    var sceneOperationBean: SceneOperationBean? = null
    /**
     * Request code that links the device-control launch to its result in onActivityResult.
     */
    val CHANGED_DEVICE_POSITION_MODE = 888
    val addedOperationArray = ArrayList<SceneOperationBean>()//已添加的操作数据
    val uiOperationArray = ArrayList<BleDeviceBean>()//当前界面显示的可添加设备数据

    override fun initView() {
        super.initView()
        addedOperationArray.clear()
        // Seeds the filter with the operations the scene already holds, so the "sceneData" extra
        // must be present.
        addedOperationArray.addAll((intent.getParcelableExtra<SceneBean>("sceneData")).sceneOperationBeans)
        findViewById<RecyclerView>(R.id.rvSceneAddDevice).adapter = addDeviceAdapter
        refreshData()
    }

    override fun initToolbar() {
        super.initToolbar()
        findViewById<ImageView>(R.id.ivRight).visibility = View.GONE
        findViewById<TextView>(R.id.tvRight).visibility = View.GONE
    }

    /**
     * 将原始数据和操作过的数据进行处理得到当前ui数据
     */
    private fun refreshData() {
        // Starts from every known device. A device is removed when its MAC equals the bleMac of an
        // added operation, so a scene that already controls one of three devices leaves two
        // listed.
        uiOperationArray.addAll(BleUtils.correspondBleList)
        addedOperationArray.forEach {
            bean ->
            BleUtils.correspondBleList.forEach {  bean1 ->
                if (bean1.bleDevice.mac==bean.bleDevice.bleMac){
                    uiOperationArray.remove(bean1)
                }
            }
        }
        // Replaces the adapter's whole list before asking it to redraw.
        addDeviceAdapter.dataList.clear()
        addDeviceAdapter.dataList.addAll(uiOperationArray)
        addDeviceAdapter.notifyDataSetChanged()
    }

    /**
     * Property initializers run at construction, so the adapter already exists when initView
     * assigns it. Each click opens the control screen at 0 percent for that device's MAC.
     */
    private val addDeviceAdapter =
        SceneAddDeviceRecyclerAdapter {
            startActivityForResult<SceneDeviceControlActivity>(
                    CHANGED_DEVICE_POSITION_MODE,
                    "lastActivity" to title,
                    "bleDeviceMac" to it.bleSetNormalBean.bleDevice.mac,
                    "devicePercentPosition" to 0)
        }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CHANGED_DEVICE_POSITION_MODE && resultCode == Activity.RESULT_OK) {
            // The returned MAC finds the stored device record, and the position defaults to 0 when
            // the extra is absent.
            val bleSaveBean: BleSaveBean? = SqlTools.findSaveBleDevice(this, data?.getStringExtra("bleDeviceMac")!!)
            if (bleSaveBean != null) {
                sceneOperationBean = SceneOperationBean(bleSaveBean, data.getIntExtra("devicePercentPosition", 0))
            }
            // Returns the built operation under "sceneOperationBean" and closes this list.
            val intent = Intent()
            intent.putExtra("sceneOperationBean", sceneOperationBean)
            setResult(Activity.RESULT_OK,intent)
            finish()
        }
    }
}

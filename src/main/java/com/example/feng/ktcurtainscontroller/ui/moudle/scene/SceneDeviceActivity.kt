/*
 * Edits the device operations of one scene and saves them to the local scene store. The adapter's
 * dataList is the shared working list. In edit mode initView seeds it from the "sceneData" extra,
 * child activities started by addDevicePosition return new or changed entries through
 * onActivityResult, and deleteDevice removes entries. refreshSceneDevice recomputes each entry's
 * online flag against BleUtils.correspondBleList and switches between the list and the empty view;
 * it runs after results and on connection events from EventBus. saveScene checks the name and the
 * device count, then inserts or updates according to activityMode and closes the screen.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.scene

import android.app.Activity
import android.content.Intent
import android.text.InputType
import android.view.View

import com.evnovio.kutil.view.DialogTools
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.adapter.SceneDeviceRecyclerAdapter
import com.example.feng.ktcurtainscontroller.base.BaseActivity
import com.example.feng.ktcurtainscontroller.bean.PasswordEvent
import com.example.feng.ktcurtainscontroller.bean.SceneBean
import com.example.feng.ktcurtainscontroller.bean.SceneOperationBean
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.sqlite.DAO.factory.SceneDAOFactory

import kotlinx.android.synthetic.main.activity_scene_device.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

/*添加设备模块*/
class SceneDeviceActivity : BaseActivity() {

    //adapter
    val sceneDeviceAdapter: SceneDeviceRecyclerAdapter by lazy {
        // The first callback sends a row click to addDevicePosition with that row's bean, which
        // opens the control screen. The second callback shows a one-choice dialog titled with the
        // toolbar text, and only picking the delete entry removes the row.
        SceneDeviceRecyclerAdapter(
                { index, sceneOperationBean ->
                    addDevicePosition(index, sceneOperationBean)
                }, { position, sceneOperationBean ->
            DialogTools.showOneSelectDialog(
                    this,
                    listOf(getString(R.string.delete)),
                    tvTitle.text.toString(),
                    { text, _ ->
                        if (text == getString(R.string.delete)) {
                            // The position is the one captured when the dialog was shown, so it
                            // must still match dataList when the choice is made.
                            deleteDevice(position)
                        }
                    },
                    R.color.colorPrimaryDark
            )
        }
        )
    }


    //绑定的数据
    private val sceneBean: SceneBean by lazy {
        // Only read in CHANGE_SCENE_MODE, by initView and by saveScene's update, so a new scene never needs
        // the "sceneData" extra.
        intent.getParcelableExtra<SceneBean>("sceneData")
    }

    //活动的模式: 8 为编辑场景, 9 为新增场景
    private val activityMode: Int by lazy {
        // A missing extra falls back to ADD_SCENE_MODE, so the screen then behaves as a new scene
        // and never reads sceneBean.
        intent.getIntExtra("activityMode", SceneFragment.ADD_SCENE_MODE)
    }


    /**
     * These constants are also the request codes given to startActivityForResult, and
     * onActivityResult dispatches on them.
     */
    companion object {
        //0代表为新增设备, 1代表为针对设备进行控制
        const val NEW_DEVICE_MODE = 0
        const val CHANGED_DEVICE_MODE = 1
    }

    override fun getSetLayoutId(): Int {
        return R.layout.activity_scene_device
    }

    override fun init() {
        super.init()
        // Registering here, paired with unregistering in onDestroy, is what lets onEvent receive
        // PasswordEvent while the screen exists.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun initToolbar() {
        ivRight.visibility = View.GONE
        tvRight.text = getString(R.string.scene_add_device)
        tvRight.setOnClickListener {
            // With a null bean the index is not used, so the new device is simply appended when
            // the result comes back.
            addDevicePosition(sceneDeviceAdapter.dataList.size, null)
        }
    }

    override fun initView() {
        super.initView()
        //设置绑定的数据
        rvSceneDevice.adapter = sceneDeviceAdapter
        // 编辑模式下更新显示场景的设备
        if (activityMode == SceneFragment.CHANGE_SCENE_MODE) {
            tvSceneName.text = sceneBean.name
            // Clearing before addAll makes the list hold exactly the saved scene's operations.
            sceneDeviceAdapter.dataList.clear()
            sceneDeviceAdapter.dataList.addAll(sceneBean.sceneOperationBeans)
        }
        //刷新显示
        refreshSceneDevice()

        llEmptyIcon.setOnClickListener {
            addDevicePosition(0, null)
        }
        // 保存数据进入本地sqlite
        tvSaveScene.setOnClickListener {
            saveScene()
        }

        //更改场景的名字
        llSceneName.setOnClickListener {
            DialogTools.showEditDialog(
                    this,
                    getString(R.string.sceneName),
                    tvSceneName.text.toString(),
                    InputType.TYPE_CLASS_TEXT,
                    18,
                    { editText ->
                        tvSceneName.text = editText.text.toString()
                    })
        }
    }


    /**跳转到相应的界面, 针对不同的情况
     * @param index 主要是因为要根据position这个参数
     * @param sceneOperationBean 唯一确定设备的bean管理类
     * */
    internal fun addDevicePosition(index: Int, sceneOperationBean: SceneOperationBean?) {
        // A null bean means adding a device. The current list is wrapped in a nameless SceneBean
        // and passed to the picker.
        if (sceneOperationBean == null) {
            //新增
            startActivityForResult<SceneAddDeviceListActivity>(
                    NEW_DEVICE_MODE,
                    Pair("lastActivity", title),  //上级活动
                    Pair("sceneData", SceneBean("", sceneDeviceAdapter.dataList)) //当前场景数据
            )
        } else {
            //设置位置
            startActivityForResult<SceneDeviceControlActivity>(
                    CHANGED_DEVICE_MODE,
                    Pair("devicePercentPosition", sceneOperationBean.deviceMovePosition),  //设备位置百分比
                    Pair("bleDeviceMac", sceneOperationBean.bleDevice.bleMac),  //ble设备mac
                    Pair("deviceIndex", index),
                    Pair("lastActivity", title) //上级活动
            )
        }
    }

    //处理返回
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result code, such as a cancel, leaves the list untouched.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                NEW_DEVICE_MODE -> {
                    //针对新增属性进行搜索
                    if (data != null) {
                        val sceneOperationBean: SceneOperationBean? = data.getParcelableExtra("sceneOperationBean")
                        if (sceneOperationBean != null) {
                            sceneDeviceAdapter.dataList.add(sceneOperationBean)
                        }
                    }
                    // The refresh runs even when no bean came back, so the list and the empty view
                    // stay in step.
                    refreshSceneDevice()
                }
                CHANGED_DEVICE_MODE -> {
                    //针对修改属性进行设置
                    val index: Int? = data?.getIntExtra("deviceIndex", -1)
                    if (data != null && index != null && index != -1) {
                        sceneDeviceAdapter.dataList[index].deviceMovePosition = data.getIntExtra("devicePercentPosition", 0)
                        refreshSceneDevice()
                    }
                }
            }
        }
    }


    //保存
    private fun saveScene() {
        // The new bean wraps the adapter's own list, so what is saved is exactly what is shown.
        val newSceneBean = SceneBean(tvSceneName.text.toString(), sceneDeviceAdapter.dataList)
        //新场景名不能为空
        if (newSceneBean.name.isBlank() || newSceneBean.name == getString(R.string.notName)) {
            // A name equal to the notName string is treated like a blank name and rejected.
            toast(getString(R.string.scene_error1)).show()
            return
        }
        //设备不能为0
        if (newSceneBean.sceneOperationBeans.size == 0) {
            toast(getString(R.string.scene_error2)).show()
            return
        }
        //是否为新增或者更改
        when (activityMode) {
            SceneFragment.ADD_SCENE_MODE -> {
                SceneDAOFactory.getSceneDAOInstance(this).insert(newSceneBean)
            }
            SceneFragment.CHANGE_SCENE_MODE -> {
                // The row is found by the original name from sceneBean, so renaming the scene
                // replaces that row instead of adding a new one.
                SceneDAOFactory.getSceneDAOInstance(this).updateBySName(newSceneBean, sceneBean.name)
            }
        }
        // The screen closes only after a save that passed both checks; a failed check keeps it
        // open for correction.
        finish()
    }

    //刷新
    private fun refreshSceneDevice() {
        for (sceneAddDeviceBean in sceneDeviceAdapter.dataList) {
            // Each flag is reset first, so a device that has left the connected list shows as
            // offline. Each entry is compared with every connected device by MAC.
            sceneAddDeviceBean.bleDevice.bleState = false
            BleUtils.correspondBleList.forEach {
                if (it.bleDevice.mac == sceneAddDeviceBean.bleDevice.bleMac) {
                    // Only devices found in the connected list are marked online.
                    sceneAddDeviceBean.bleDevice.bleState = true
                }
            }
        }
        // A single notify after all flags are set redraws every row once.
        sceneDeviceAdapter.notifyDataSetChanged()
        // 有无数据不同显示界面
        if (sceneDeviceAdapter.dataList.size == 0) {
            rvSceneDevice.visibility = View.GONE
            llEmptyIcon.visibility = View.VISIBLE
        } else {
            rvSceneDevice.visibility = View.VISIBLE
            llEmptyIcon.visibility = View.GONE
        }
    }

    //删除, 只针对list 不会影响数据库
    fun deleteDevice(position: Int) {
        // The change reaches storage only when saveScene runs later.
        sceneDeviceAdapter.dataList.removeAt(position)
        sceneDeviceAdapter.notifyDataSetChanged()
    }

    //刷新
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(passwordEvent: PasswordEvent) {
        when (passwordEvent.passwordState) {
            // Only connected and disconnected states refresh the online marks; every other state is ignored.
            PasswordEvent.DirectionSuccese, PasswordEvent.Disconnect -> {
                refreshSceneDevice()
            }
            else -> {
            }
        }
    }


}

/*
 * Lists the scenes stored by the scene DAO, tracks one selected row and runs the selected scene by
 * sending a percent command to each of its devices. The adapter's selector holds the selected
 * index, with -1 meaning none. The first adapter callback sets it, and a delete resets it. The
 * second callback opens an edit/delete dialog: edit launches SceneDeviceActivity with the scene,
 * and delete removes the scene from the DAO and the list. onResume reloads all scenes from the DAO
 * before notifyView switches between the list and the empty placeholder, whose click asks
 * MainActivity to add a scene.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.scene

import android.app.Activity
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.adapter.SceneRecyclerAdapter
import com.example.feng.ktcurtainscontroller.base.BaseFragment
import com.example.feng.ktcurtainscontroller.bean.SceneBean
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.ble.Bletools
import com.example.feng.ktcurtainscontroller.sqlite.DAO.factory.SceneDAOFactory
import com.example.feng.ktcurtainscontroller.ui.MainActivity

import com.evnovio.kutil.view.DialogTools

import kotlinx.android.synthetic.main.fragment_scene.*

import org.jetbrains.anko.startActivity

class SceneFragment : BaseFragment() {

    var sceneAdapter: SceneRecyclerAdapter? = null
    /**
     * Assigned in onAttach through an unchecked cast, so the host activity must be a MainActivity.
     */
    var activity: MainActivity? = null

    /**
     * Values for SceneDeviceActivity's activityMode extra; this fragment sends CHANGE_SCENE_MODE
     * when editing.
     */
    companion object {
        //场景Activity的打开模式
        const val CHANGE_SCENE_MODE: Int = 8
        const val ADD_SCENE_MODE: Int = 9
    }

    //初始化视图
    override fun initView( view:View){
        super.initView(view)
        //初始化recyclerview
        sceneAdapter= SceneRecyclerAdapter({ i: Int, sceneBean: SceneBean ->
            //点击选择状态,刷新数据
            sceneAdapter?.selector=i
            // A full refresh lets the previously selected row redraw as unselected too.
            sceneAdapter?.notifyDataSetChanged()
        }, { i: Int, sceneBean: SceneBean ->
            //出现修改和删除的对话框
            DialogTools.showOneSelectDialog(activity!!,listOf(getString(R.string.edit),getString(R.string.delete)),getString(R.string.sceneControl),{ dialogChoose: CharSequence?, dialogPosition: Int ->
                if(dialogChoose==getString(R.string.edit)){//点击编辑
                    //切换ACtivity
                    val lastActivityImp=activity!!.findViewById<TextView>(R.id.tvTitle)
                    // The dialog choice is matched by its localized label, not by position. The
                    // whole SceneBean goes as sceneData, and the current toolbar title goes as
                    // lastActivity.
                    activity!!.startActivity<SceneDeviceActivity>("activityMode" to CHANGE_SCENE_MODE,"sceneData" to sceneBean, "lastActivity" to lastActivityImp.text.toString())
                }else if(dialogChoose==getString(R.string.delete)){//点击删除
                    // The row is removed only when deleting that name in the DAO succeeds. The
                    // selector is then reset because indexes shift: for example, if row 3 was
                    // selected and row 1 is deleted, index 3 would then point to a different
                    // scene.
                    if(SceneDAOFactory.getSceneDAOInstance(activity!!).delete(sceneBean.name)){//删除选定的
                        sceneAdapter?.dataList?.removeAt(i)
                        sceneAdapter?.selector=-1
                        sceneAdapter?.notifyDataSetChanged()
                        //刷新view
                        notifyView()
                    }
                }
            },R.color.colorPrimaryDark)
        })
        rvSceneList.adapter=sceneAdapter
        notifyChangeRecycler()
        //默认按键
        llEmptyIcon.setOnClickListener{
            //点击跳转到新建场景的Activity
            activity?.sceneAddDevice()
        }
        //点击开始场景
        tvStartScene.setOnClickListener {
            // A selector of -1 means nothing is chosen, so the button only shows sceneErr1.
            if(sceneAdapter==null) return@setOnClickListener
            //检验是否选择
            if(sceneAdapter!!.selector==-1){
                Toast.makeText(getActivity(),getString(R.string.sceneErr1),Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            //获取当前选择场景
            val sceneChooseBean=sceneAdapter!!.dataList[sceneAdapter!!.selector]
            //开始场景控制
            sceneChooseBean.sceneOperationBeans.forEach {sceneOperationBean->
                //查找对应的蓝牙设备
                val bleBean=Bletools.findBleDevice(sceneOperationBean.bleDevice.bleMac,BleUtils.correspondBleList)
                // Devices missing from correspondBleList, or without a bleDevice, are skipped
                // silently. For example, a scene with three operations and one absent device sends
                // two commands.
                val bleDevice=bleBean?.bleDevice
                if(bleDevice!=null){//发送百分比控制命令
                    AgreementCommand.sendControlPercentCommand(bleDevice,sceneOperationBean.deviceMovePosition)
                }
            }
        }
    }
    //绑定MainActivity对象
    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        this.activity= activity as MainActivity
    }


    override fun onResume() {
        super.onResume()
        notifyChangeRecycler()
        // Reloading before notifyView makes the visibility follow the current DAO contents each
        // time the fragment returns to the foreground.
        notifyView()
    }
    //刷新adapter
    fun notifyChangeRecycler(){
        // This is a no-op before initView has created the adapter. Clearing first stops repeated
        // resumes from duplicating scenes.
        sceneAdapter?.let {
            it.dataList.clear()
            it.dataList.addAll(SceneDAOFactory.getSceneDAOInstance(activity!!).findAll())
            it.notifyDataSetChanged()
        }
    }

    //刷新数据和视图
    fun notifyView(){
        // A null adapter makes this comparison false, so the list branch is shown.
        if(sceneAdapter?.dataList?.size==0){
            rvSceneList.visibility=View.GONE
            tvStartScene.visibility=View.GONE
            llEmptyIcon.visibility=View.VISIBLE
        }else{
            rvSceneList.visibility=View.VISIBLE
            tvStartScene.visibility=View.VISIBLE
            llEmptyIcon.visibility=View.GONE
        }
    }

    //决定布局id

    override fun getLayoutId(): Int  = R.layout.fragment_scene


}

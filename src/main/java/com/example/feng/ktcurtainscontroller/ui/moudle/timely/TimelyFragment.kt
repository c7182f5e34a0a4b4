/*
 * Lists the BLE devices saved in the database, marking each one whose MAC also appears in
 * BleUtils.correspondBleList as connected. Taps lead to TimelyControlActivity for connected
 * devices, or to a connect/delete dialog otherwise. refreshSaveData rebuilds the list on every
 * resume and whenever a PasswordEvent reports direction success or disconnect. EventBus
 * registration starts in initView and ends in onDestroyView, so events arrive only while the view
 * exists. The host must be a MainActivity, because onAttach casts it.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.timely

import android.app.Activity
import android.app.Dialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.evnovio.kutil.AppManager
import com.evnovio.kutil.bean.DialogItemBean
import com.evnovio.kutil.view.DialogTools
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.adapter.TimelySaveBleDeviceReclerViewAdapter
import com.example.feng.ktcurtainscontroller.base.BaseFragment
import com.example.feng.ktcurtainscontroller.bean.PasswordEvent
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.service.BluetoothService
import com.example.feng.ktcurtainscontroller.sqlite.DAO.factory.BleDAOFactory
import com.example.feng.ktcurtainscontroller.tool.SqlTools
import com.example.feng.ktcurtainscontroller.ui.MainActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

class TimelyFragment: BaseFragment()
{
    var activity:MainActivity? = null
    /**
     * Kept so onEvent can close the connect/delete dialog once the device state changes.
     */
    var dialog: Dialog?=null
    val saveBleDeviceReclerViewAdapter:TimelySaveBleDeviceReclerViewAdapter by lazy {
        TimelySaveBleDeviceReclerViewAdapter()
        {
            // Connected devices open the control screen, passing the current title text as
            // lastActivity along with the MAC.
            if(it.bleState){
                activity!!.startActivity<TimelyControlActivity>(
                        "lastActivity" to activity!!.findViewById<TextView>(R.id.tvTitle).text.toString(),
                        "bleDeviceMac" to it.bleMac)
            }else if(!it.bleState){
                dialog = DialogTools.showListOneClickDialog(activity!!, arrayListOf(
                        DialogItemBean(getString(R.string.connect))
                        {
                            activity!!.startActivity<GuidePagerActivity>(
                                    "bleDeviceMac" to it.bleMac,
                                    "lastActivity" to activity!!.findViewById<TextView>(R.id.tvTitle).text.toString()
                            )
                        },
                        DialogItemBean(getString(R.string.delete))
                        {

                            // The list reloads only when delete returns true; on a failed delete
                            // the row stays as shown.
                            if(BleDAOFactory.getBleBeanDAOInstance(activity!!).delete(it.bleMac))
                            {
                                refreshSaveData()
                            }
                        }
                ),R.color.colorPrimaryDark)
            }
        }
    }

    override fun initView(view: View) {
        super.initView(view)
        getView()!!.findViewById<RecyclerView>(R.id.rvSaveDeviceList).adapter=saveBleDeviceReclerViewAdapter
        getView()!!.findViewById<LinearLayout>(R.id.llEmptyIcon).setOnClickListener {
            activity?.timelyAddDevice()
        }
        // Registration comes after the views are wired, because event handling calls
        // refreshSaveData, which needs getView().
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }
    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // The cast throws if the host is not a MainActivity or if activity is null.
        this.activity=activity as MainActivity
    }

    /***
     * 将数据库存储的设备装载到列表中
     */
    fun refreshSaveData(){
        // Before onAttach there is no activity, so nothing is loaded.
        if(activity==null){
            return
        }
        BluetoothService.start(activity!!.applicationContext) {
            SqlTools.updataDevice(activity!!)
        }
        val list=SqlTools.saveBleDeviceList

        // Marks a saved entry connected when its MAC matches any device in the connected list. For
        // example, saved A and B with only B connected leaves B true. Nothing here sets a flag
        // back to false.
        for (bleSaveBean in list) {
            for(bleDeviceBean in BleUtils.correspondBleList)
            {
                if (bleDeviceBean.bleDevice.mac==bleSaveBean.bleMac) {
                    bleSaveBean.bleState=true
                }
            }
        }
        saveBleDeviceReclerViewAdapter.dataList.clear()
        saveBleDeviceReclerViewAdapter.dataList.addAll(list)
        saveBleDeviceReclerViewAdapter.notifyDataSetChanged()


        // An empty list shows the empty placeholder, whose click adds a device, and hides the
        // RecyclerView; otherwise the reverse.
        if(saveBleDeviceReclerViewAdapter.dataList.size==0){
            getView()!!.findViewById<LinearLayout>(R.id.llEmptyIcon).visibility=View.VISIBLE
            getView()!!.findViewById<RecyclerView>(R.id.rvSaveDeviceList).visibility=View.GONE
        }else{
            getView()!!.findViewById<LinearLayout>(R.id.llEmptyIcon).visibility=View.GONE
            getView()!!.findViewById<RecyclerView>(R.id.rvSaveDeviceList).visibility=View.VISIBLE
        }

    }
    override fun onResume() {
        super.onResume()
        refreshSaveData()
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(passwordEvent: PasswordEvent){
        when(passwordEvent.passwordState){
            PasswordEvent.PasswordError->{
                //判断当前是否是该Activity
                if(!activity?.localClassName.equals(AppManager.getAppManager().currentActivity().localClassName)){
                    return
                }
                Toast.makeText(getActivity(), passwordEvent.bleDevice.name+":"+getString(R.string.passwordErr), Toast.LENGTH_SHORT).show()
            }
            // Both cases change connection state, so the rows are rebuilt and any open dialog is
            // closed to drop its outdated choices.
            PasswordEvent.DirectionSuccese,PasswordEvent.Disconnect->{
                refreshSaveData()
                dialog?.dismiss()
            }
        }
    }
    //返回碎片xml存储路径
    override fun getLayoutId(): Int {
        return R.layout.fragment_timely
    }
}

/*
 * Shows one scene device's control panel, starting from the position passed in the launching
 * intent, and returns the chosen position to the caller on save. The layout is set through
 * getSetLayoutId, and the base class builds the views and toolbar. The toolbar's right text
 * becomes a save button. It hands back the device mac, its index and the fragment's current
 * progress as an OK result, but only if the limit check passes.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.scene

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseControlActivity
import com.example.feng.ktcurtainscontroller.tool.MyBleConfigInspect

import java.io.Serializable

class SceneDeviceControlActivity : BaseControlActivity() {

    //装载设备ACtivity布局
    override fun getSetLayoutId(): Int {
        return R.layout.activity_scene_device_control
    }

    //初始化视图
    override fun initView() {
        super.initView()
        //初始化设备视图
        controlFragment?.notifyDeviceUi(intent.getIntExtra("devicePercentPosition",0))
    }

   //解决toolbar
    override fun initToolbar() {
        super.initToolbar()
        val ivRight=findViewById<ImageView>(R.id.ivRight)
        // The icon slot is hidden so that only the save text shows on the right of the toolbar.
        ivRight.visibility=View.GONE
        val tvRight=findViewById<TextView>(R.id.tvRight)
        tvRight.text=getString(R.string.save)
        //保存数据
        tvRight.setOnClickListener{
        // The screen stays open with a sceneErr_limit toast unless limitInspect accepts
        // bleSetNormalBean.
        if(MyBleConfigInspect.limitInspect(bleSetNormalBean)){
            val intent=Intent()
            // Mac and index are copied unchanged from the launching intent so the caller can match
            // the result to the row it opened; a missing index comes back as -1.
            intent.putExtra("bleDeviceMac",this@SceneDeviceControlActivity.intent.getStringExtra("bleDeviceMac"))
            intent.putExtra("deviceIndex",this@SceneDeviceControlActivity.intent.getIntExtra("deviceIndex",-1))
            // The cast selects the Serializable putExtra overload; if there is no controlFragment,
            // the extra is null.
            intent.putExtra("devicePercentPosition",controlFragment?.currentProgress as Serializable?)
            setResult(Activity.RESULT_OK,intent)
            finish()
        }else{
            Toast.makeText(this,getString(R.string.sceneErr_limit),Toast.LENGTH_SHORT).show()
        }
        }
    }
}

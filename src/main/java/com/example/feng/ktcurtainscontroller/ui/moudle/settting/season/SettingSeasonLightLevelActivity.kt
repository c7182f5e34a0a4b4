/*
 * Edits one half of a season's packed light-level byte: the upper four bits hold the open level
 * and the lower four bits hold the close level. initView reads the stored byte for summer or
 * winter from the bean passed in the intent. It shows the half chosen by lightLevelMode on a seek
 * bar and ties the seek bar's visibility to a switch. On OK it repacks the byte with the other
 * half unchanged and returns it, with the switch state, as the activity result.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting.season

import android.app.Activity
import android.content.Intent
import android.util.SparseArray
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseActivity
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.season.SettingSeasonSetActivity.Companion.Season_Close_Mode
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.season.SettingSeasonSetActivity.Companion.Season_Open_Mode
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.season.SettingSeasonSwitchActivity.Companion.SUMMER_TYPE
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.season.SettingSeasonSwitchActivity.Companion.WINTER_TYPE
import com.xw.repo.BubbleSeekBar
import kotlinx.android.synthetic.main.activity_setting_season_level.*

class SettingSeasonLightLevelActivity : BaseActivity() {

    // Looked up inside the included row layout, so the first access must come after the content
    // view is set.
    val switchLight: Switch by lazy {
        rlSwtchLight.findViewById<Switch>(R.id.swtch)
    }

    val bleSetNormalBean:BleSetNormalBean by lazy {
        intent.getParcelableExtra<BleSetNormalBean>("bleSetNormalBean")
    }

    // Keeps the default of 1 if seasonType is neither summer nor winter.
    var initOpenLevel: Int = 0x01

    var initCloseLevel: Int = 0x01

    // Starts as the stored level for the edited half and is replaced by the seek bar progress on
    // OK.
    var currentLevel: Int = 0

    val seasonType by lazy {
        intent.getIntExtra("seasonType",SUMMER_TYPE)
    }

    val lightLevelMode by lazy {
        intent.getIntExtra("lightLevelMode",SettingSeasonSetActivity.Season_Open_Mode)
    }


    override fun initView() {
        super.initView()
        // 获取当前已设置的光强等级
        initLevelData(seasonType)
        // 光照强度level的初始化
        initLevelSeekBar()
        // 初始化光照强度开关按钮
        initSwitch()

        tvOK.setOnClickListener {
            currentLevel = bbsLevel.progress
            // The starting value 0x11 is kept if lightLevelMode matches neither mode.
            var lightLevel: Int = 0x11
            when(lightLevelMode){
                Season_Open_Mode ->{
                    // For example, an open level of 3 and a stored close level of 2 give (3 shl 4)
                    // or 2 = 0x32.
                    lightLevel = (currentLevel shl 4) or initCloseLevel
                }
                Season_Close_Mode ->{
                    lightLevel = (initOpenLevel shl 4) or currentLevel
                }
            }
            val intent = Intent()
            intent.putExtra("lightLevelSwitch",switchLight.isChecked)
            // Both levels travel together in this single byte.
            intent.putExtra("lightLevel",lightLevel.toByte())
            setResult(Activity.RESULT_OK,intent)
            finish()
        }
    }

    override fun getSetLayoutId(): Int {
        return R.layout.activity_setting_season_level
    }

    override fun initToolbar() {
        super.initToolbar()
        val ivRight = findViewById<ImageView>(R.id.ivRight)
        ivRight.visibility = View.GONE
    }

    // Decodes the byte the same way as initLevelData but keeps only the nibble for the current
    // mode. For example, a stored 0x42 gives open 4 and close 2, so in close mode the seek bar
    // starts at 2.
    private fun initLevelSeekBar() {
        when(seasonType){
            SUMMER_TYPE ->{
                val openLevel = (bleSetNormalBean.summerLightLevel.toInt()  and 0xf0) shr 4
                val closeLevel = bleSetNormalBean.summerLightLevel.toInt() and 0x0f
                when(lightLevelMode){
                    Season_Open_Mode ->{
                        currentLevel = openLevel
                    }
                    Season_Close_Mode ->{
                        currentLevel = closeLevel
                    }
                }
            }
            WINTER_TYPE ->{
                val openLevel = (bleSetNormalBean.winterLightLevel.toInt()  and 0xf0) shr 4
                val closeLevel = bleSetNormalBean.winterLightLevel.toInt() and 0x0f
                when(lightLevelMode){
                    Season_Open_Mode ->{
                        currentLevel = openLevel
                    }
                    Season_Close_Mode ->{
                        currentLevel = closeLevel
                    }
                }
            }
        }
        bbsLevel.progress = currentLevel
        // Only positions 0, 2 and 4 get the weak, soft and strong labels; other sections stay
        // unlabelled.
        bbsLevel.setCustomSectionTextArray(object : BubbleSeekBar.CustomSectionTextArray {
            override fun onCustomize(sectionCount: Int, array: SparseArray<String>): SparseArray<String> {
                array.clear()
                array.put(0, getString(R.string.weak))
                array.put(2, getString(R.string.soft))
                array.put(4, getString(R.string.strong))
                return array
            }
        })
    }

    // Splits the stored byte into both halves, so OK can write back the half that is not being
    // edited. It must run before OK is pressed.
    fun initLevelData(seasonType: Int) {
        when(seasonType){
            SUMMER_TYPE ->{
                initOpenLevel = (bleSetNormalBean.summerLightLevel.toInt() and 0xf0) shr 4
                initCloseLevel = bleSetNormalBean.summerLightLevel.toInt() and 0x0f
            }
            WINTER_TYPE ->{
                initOpenLevel = (bleSetNormalBean.winterLightLevel.toInt() and 0xf0) shr 4
                initCloseLevel = bleSetNormalBean.winterLightLevel.toInt() and 0x0f
            }
        }
    }

    fun initSwitch() {
        val tvName = rlSwtchLight.findViewById<TextView>(R.id.tvItemName)
        tvName.text = getString(R.string.lightLevel)
        // The initial state comes from the intent and defaults to off. The seek bar is hidden
        // while the switch is off.
        switchLight.isChecked = intent.getBooleanExtra("lightLevelSwitch",false)
        if (!switchLight.isChecked){
            bbsLevel.visibility = View.GONE
        }else{
            bbsLevel.visibility = View.VISIBLE
        }
        // Only visibility changes here. OK still reads the seek bar progress while it is hidden.
        switchLight.setOnCheckedChangeListener{ _: CompoundButton, b: Boolean ->
            if(b){
                bbsLevel.visibility = View.VISIBLE
            }else{
                bbsLevel.visibility = View.GONE
            }
        }
    }

}

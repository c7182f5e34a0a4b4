/*
 * Edits three settings (length, diameter and speed) in working copies, shows a move time worked
 * out from them, and sends them to the device only when Save is tapped. initView fills the copies
 * from bleSetNormalBean. Length is edited through a number dialog, diameter through a list of 13,
 * 18 or 29, and speed through a seek bar with plus and minus buttons. Each editor updates its copy
 * and then calls refreshSpeed, which recomputes the move time through
 * MyTimeSetTool.calculationSpeedTime. Save writes all three copies into the bean and sends it with
 * AgreementCommand.sendFrequentlySetCommand, so leaving without saving leaves the bean as it was.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting

import android.annotation.SuppressLint
import android.text.InputType
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evnovio.kutil.view.DialogTools
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseSettingActivity
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.tool.MyTimeSetTool
import com.xw.repo.BubbleSeekBar

/**
 * @usage    速度设置
 *
 */
class SettingSpeedActivity : BaseSettingActivity(), BubbleSeekBar.OnProgressChangedListener {
    /**
     * Null until initView finds the move-time field, so refreshSpeed changes no text before then.
     */
    var moveTimeTextView: TextView? = null

    /**
     * 当前选项卡上的值，点击保存时才写入 bleSetNormalBean
     */
    var currentDeviceLength: Int = 0
    var currentDeviceDiameter: Int = 0
    var currentDeviceSpeed: Int = 0

    override fun getSetLayoutId(): Int = R.layout.activity_setting_speed
    override fun initView() {
        super.initView()
        currentDeviceLength = bleSetNormalBean.deviceLength
        currentDeviceDiameter = bleSetNormalBean.deviceDiameter
        currentDeviceSpeed = bleSetNormalBean.deviceSpeed

        findViewById<View>(R.id.rlDeviceLength).findViewById<TextView>(R.id.tvItemName).text = getString(R.string.deviceLength)
        findViewById<View>(R.id.rlDeviceLength).findViewById<TextView>(R.id.tvSettingState).text = currentDeviceLength.toString()
        findViewById<View>(R.id.rlDeviceLength).setOnClickListener {
            // The dialog is filled from the bean's saved length rather than from
            // currentDeviceLength.
            DialogTools.showEditDialog(this, getString(R.string.settingDeviceLength),
                    bleSetNormalBean.deviceLength.toString(), InputType.TYPE_CLASS_NUMBER, -1, {
                // An emptied field becomes 0, and a number too long for an Int keeps the old length.
                // The number-only input type keeps signs and letters out.
                currentDeviceLength = if (it.text.toString().isEmpty()) 0 else it.text.toString().toIntOrNull() ?: currentDeviceLength
                findViewById<View>(R.id.rlDeviceLength).findViewById<TextView>(R.id.tvSettingState).text = currentDeviceLength.toString()
                refreshSpeed()
            }, {})
        }

        findViewById<View>(R.id.rlDeviceDiameter).findViewById<TextView>(R.id.tvItemName).text = getString(R.string.deviceDiameter)
        findViewById<View>(R.id.rlDeviceDiameter).findViewById<TextView>(R.id.tvSettingState).text = currentDeviceDiameter.toString()
        findViewById<View>(R.id.rlDeviceDiameter).setOnClickListener {

            DialogTools.showOneSelectDialog(this, arrayListOf("13", "18", "29"), "修改窗帘直径",
                    { text, _ ->
                        currentDeviceDiameter = text.toString().toInt()
                        findViewById<View>(R.id.rlDeviceDiameter).findViewById<TextView>(R.id.tvSettingState).text = currentDeviceDiameter.toString()
                        refreshSpeed()
                    }, R.color.colorPrimaryDark)
        }

        findViewById<View>(R.id.rlMoveTime).findViewById<TextView>(R.id.tvItemName).text = getString(R.string.moveTime)
        // Kept in a field so that refreshSpeed can update the text without looking the view up on
        // every change.
        moveTimeTextView = findViewById<View>(R.id.rlMoveTime).findViewById(R.id.tvSettingState)
        moveTimeTextView?.textSize = 16f

        // Runs once all three copies are loaded, so the first time shown uses the stored length,
        // diameter and speed.
        refreshSpeed()

        findViewById<BubbleSeekBar>(R.id.bbsSpeed).setOnProgressChangedListener(this)
        findViewById<BubbleSeekBar>(R.id.bbsSpeed).setProgress(currentDeviceSpeed)
        findViewById<ImageView>(R.id.ivSeekbarAdd).setOnClickListener {
            // The plus button stops at 40. At 39 a tap moves the bar to 40, and at 40 a tap does
            // nothing.
            if (findViewById<BubbleSeekBar>(R.id.bbsSpeed).progress >= 40) return@setOnClickListener
            findViewById<BubbleSeekBar>(R.id.bbsSpeed).setProgress(findViewById<BubbleSeekBar>(R.id.bbsSpeed).progress + 1)
            // The speed is read back from the bar after setProgress, so the copy always matches
            // what the bar shows.
            currentDeviceSpeed = findViewById<BubbleSeekBar>(R.id.bbsSpeed).progress
            refreshSpeed()
        }
        findViewById<ImageView>(R.id.ivSeekbarReduce).setOnClickListener {
            // The minus button stops at 0. At 1 a tap moves the bar to 0, and at 0 a tap does
            // nothing.
            if (findViewById<BubbleSeekBar>(R.id.bbsSpeed).progress <= 0) return@setOnClickListener
            findViewById<BubbleSeekBar>(R.id.bbsSpeed).setProgress(findViewById<BubbleSeekBar>(R.id.bbsSpeed).progress - 1)
            currentDeviceSpeed = findViewById<BubbleSeekBar>(R.id.bbsSpeed).progress
            refreshSpeed()
        }
        findViewById<TextView>(R.id.tvRight).setOnClickListener {
            // All three values are written together and then sent as one command, so the device
            // gets length, diameter and speed from the same edit.
            bleSetNormalBean.deviceSpeed = currentDeviceSpeed
            bleSetNormalBean.deviceDiameter = currentDeviceDiameter
            bleSetNormalBean.deviceLength = currentDeviceLength
            AgreementCommand.sendFrequentlySetCommand(bleSetNormalBean)
        }
    }

    @SuppressLint("SetTextI18n")
    fun refreshSpeed() {
        // Diameter is passed as a Double. The text is the returned number followed by the
        // R.string.second text.
        moveTimeTextView?.text = MyTimeSetTool.calculationSpeedTime(currentDeviceLength,
                currentDeviceDiameter.toDouble(), currentDeviceSpeed).toString() + getString(R.string.second)

    }

    /**
     * The right-hand text becomes the Save button and the icon is hidden. The Save click handler
     * is attached in initView.
     */
    override fun initToolbar() {
        super.initToolbar()
        findViewById<ImageView>(R.id.ivRight).visibility = View.GONE
        findViewById<TextView>(R.id.tvRight).text = getString(R.string.save)


    }

    /**
     * Left empty because onProgressChanged already keeps the speed up to date.
     */
    override fun getProgressOnFinally(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {

    }

    /**
     * Runs as the bar moves, so the move time follows the speed while the user drags.
     */
    override fun onProgressChanged(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {
        currentDeviceSpeed = progress
        refreshSpeed()

    }

    /**
     * Left empty for the same reason as getProgressOnFinally.
     */
    override fun getProgressOnActionUp(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float) {

    }

}

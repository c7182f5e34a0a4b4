/*
 * Edits one season's settings, summer or winter, for a BLE device and sends them on Save. The
 * "seasonType" extra picks the season. initView copies the stored state byte into two local switch
 * flags and shows the stored times, and each row opens a child screen for a result.
 * onActivityResult writes the returned hour, minute, level or flag into bleSetNormalBean and
 * redraws the matching labels. Save packs the flags into one state byte, stores it in the bean and
 * sends an eight-byte command through AgreementCommand.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting.season

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Switch
import android.widget.TextView

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseSettingActivity
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.remote.Contact

import kotlinx.android.synthetic.main.activity_setting_season_set.*
import org.jetbrains.anko.startActivityForResult

class SettingSeasonSetActivity : BaseSettingActivity() {


    /**
     * Defaults to SUMMER_TYPE when the launching Intent has no "seasonType" extra; every later
     * choice between summer and winter fields keys on this value.
     */
    val seasonType by lazy { intent.getIntExtra("seasonType", SettingSeasonSwitchActivity.SUMMER_TYPE) }

    /**
     * Each row layout reuses the same child ids, so every lookup is scoped to its own row; lazy
     * defers the lookup until first use, which happens from initView onward.
     */
    val tvOpenLightState by lazy { rlOpenLightSwitch.findViewById<TextView>(R.id.tvSettingState) }
    val tvCloseLightState by lazy { rlCloseLightSwitch.findViewById<TextView>(R.id.tvSettingState) }
    val tvStarTimeState by lazy { rlStartTime.findViewById<TextView>(R.id.tvSettingState) }
    val tvEndTimeState by lazy { rlEndTime.findViewById<TextView>(R.id.tvSettingState) }
    val switchAllSeason by lazy { rlSeasonAllSiwtch.findViewById<Switch>(R.id.setMainSwitch) }
    /**
     * Local mirror of the open and close light-level switches: initStateChanged fills them from
     * the bean's stored state byte, onActivityResult updates them, and getSwitchStateByte packs
     * them back into a byte on Save.
     */
    var openLightSwitch = false
    var closeLightSwitch = false

    override fun initView() {
        super.initView()
        // Runs first so the sub-rows are shown or hidden by the master switch before they are
        // filled in.
        initAllSwitch()
        rlOpenLightSwitch.findViewById<TextView>(R.id.tvItemName).text = getString(R.string.season_openLevel)
        rlCloseLightSwitch.findViewById<TextView>(R.id.tvItemName).text = getString(R.string.season_closeLevel)
        rlStartTime.findViewById<TextView>(R.id.tvItemName).text = getString(R.string.start_time)
        rlEndTime.findViewById<TextView>(R.id.tvItemName).text = getString(R.string.end_time)
        rlOpenLightSwitch.setOnClickListener {
            // The request code and the "lightLevelMode" extra are the same constant, so
            // onActivityResult can tell open and close results apart; the current flag, season,
            // shared bean and page title are passed to the child screen.
            startActivityForResult<SettingSeasonLightLevelActivity>(Season_Open_Mode, "lightLevelSwitch" to openLightSwitch, "lightLevelMode" to Season_Open_Mode, "seasonType" to seasonType, "bleSetNormalBean" to bleSetNormalBean, "lastActivity" to tvTitle.text.toString())
        }
        rlCloseLightSwitch.setOnClickListener {
            startActivityForResult<SettingSeasonLightLevelActivity>(Season_Close_Mode, "lightLevelSwitch" to closeLightSwitch, "lightLevelMode" to Season_Close_Mode, "seasonType" to seasonType, "bleSetNormalBean" to bleSetNormalBean, "lastActivity" to tvTitle.text.toString())
        }
        rlStartTime.setOnClickListener {
            // Start and end open the same time screen; the mode, passed both as request code and
            // as "timeMode", decides which hour and minute fields the result fills.
            startActivityForResult<SettingSeasonTimeSetActivity>(Season_Start_Mode, "timeMode" to Season_Start_Mode, "seasonType" to seasonType, "bleSetNormalBean" to bleSetNormalBean, "lastActivity" to tvTitle.text.toString())
        }
        rlEndTime.setOnClickListener {
            startActivityForResult<SettingSeasonTimeSetActivity>(Season_End_Mode, "timeMode" to Season_End_Mode, "seasonType" to seasonType, "bleSetNormalBean" to bleSetNormalBean, "lastActivity" to tvTitle.text.toString())
        }

        // Decodes this season's stored state byte into the two flags and their labels; a
        // seasonType that is neither summer nor winter leaves both flags false.
        when (seasonType) {
            SettingSeasonSwitchActivity.SUMMER_TYPE -> {
                initStateChanged(bleSetNormalBean.summerLightSeasonState)
            }
            SettingSeasonSwitchActivity.WINTER_TYPE -> {
                initStateChanged(bleSetNormalBean.winterLightSeasonState)
            }
        }

        // Shows the stored start and end times, e.g. hour 7 and minute 5 as 07:05.
        refreshTimeChanged(seasonType)

    }


    override fun initToolbar() {
        super.initToolbar()
        // Any seasonType other than SUMMER_TYPE gets the winter title.
        tvTitle.text = getString(if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) R.string.summer else R.string.winter)
        ivRight.visibility = View.GONE
        tvRight.text = getString(R.string.save)
        // Save writes the packed state byte into the bean for the current season, then sends the
        // command; level and time edits are already in the bean from onActivityResult.
        tvRight.setOnClickListener {
            when (seasonType) {
                SettingSeasonSwitchActivity.SUMMER_TYPE -> {
                    bleSetNormalBean.summerLightSeasonState = getSwitchStateByte()
                }
                SettingSeasonSwitchActivity.WINTER_TYPE -> {
                    bleSetNormalBean.winterLightSeasonState = getSwitchStateByte()
                }
            }
            // Payload order: season type, master switch as 0x01 or 0x00, packed state byte, light
            // level, start hour, start minute, end hour, end minute. The Int times are narrowed
            // with toByte, which keeps the low eight bits, so values such as 23 or 59 pass
            // unchanged.
            AgreementCommand.sendChangeSeasonCommand(bleSetNormalBean.bleDevice, byteArrayOf(seasonType.toByte(), (if (switchAllSeason.isChecked) 0x01 else 0x00).toByte(), getSwitchStateByte(), if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) bleSetNormalBean.summerLightLevel else bleSetNormalBean.winterLightLevel, (if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) bleSetNormalBean.summerLightStartHour else bleSetNormalBean.winterLightStartHour).toByte(), (if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) bleSetNormalBean.summerLightStartMinute else bleSetNormalBean.winterLightStartMinute).toByte(), (if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) bleSetNormalBean.summerLightEndHour else bleSetNormalBean.winterLightEndHour).toByte(), (if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) bleSetNormalBean.summerLightEndMinute else bleSetNormalBean.winterLightEndMinute).toByte()))
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled child screen changes nothing. On OK the season and request code choose which
        // bean fields take the result, and the matching refresh redraws only the affected labels.
        if (resultCode == Activity.RESULT_OK) {
            when (seasonType) {
                SettingSeasonSwitchActivity.SUMMER_TYPE -> {
                    when (requestCode) {
                        Season_Start_Mode -> {
                            bleSetNormalBean.summerLightStartHour = data!!.getIntExtra("hour", 0)
                            bleSetNormalBean.summerLightStartMinute = data.getIntExtra("minute", 0)
                            refreshTimeChanged(seasonType)
                        }
                        Season_End_Mode -> {
                            bleSetNormalBean.summerLightEndHour = data!!.getIntExtra("hour", 0)
                            bleSetNormalBean.summerLightEndMinute = data.getIntExtra("minute", 0)
                            refreshTimeChanged(seasonType)
                        }
                        Season_Open_Mode -> {
                            // Open and close results both write the same season level field,
                            // falling back to 0x11 when the extra is missing; the two branches
                            // differ only in which flag they set.
                            bleSetNormalBean.summerLightLevel = data!!.getByteExtra("lightLevel", 0x11)
                            openLightSwitch = data.getBooleanExtra("lightLevelSwitch", false)
                            refreshStateChanged()
                        }
                        Season_Close_Mode -> {
                            bleSetNormalBean.summerLightLevel = data!!.getByteExtra("lightLevel", 0x11)
                            closeLightSwitch = data.getBooleanExtra("lightLevelSwitch", false)
                            refreshStateChanged()
                        }
                    }
                }
                SettingSeasonSwitchActivity.WINTER_TYPE -> {
                    when (requestCode) {
                        Season_Start_Mode -> {
                            bleSetNormalBean.winterLightStartHour = data!!.getIntExtra("hour", 0)
                            bleSetNormalBean.winterLightStartMinute = data.getIntExtra("minute", 0)
                            refreshTimeChanged(seasonType)
                        }
                        Season_End_Mode -> {
                            bleSetNormalBean.winterLightEndHour = data!!.getIntExtra("hour", 0)
                            bleSetNormalBean.winterLightEndMinute = data.getIntExtra("minute", 0)
                            refreshTimeChanged(seasonType)
                        }
                        Season_Open_Mode -> {
                            // Same as the summer case but on the winter fields; both reads come
                            // from one Intent, so their order has no effect.
                            openLightSwitch = data!!.getBooleanExtra("lightLevelSwitch", false)
                            bleSetNormalBean.winterLightLevel = data.getByteExtra("lightLevel", 0x11)
                            refreshStateChanged()
                        }
                        Season_Close_Mode -> {
                            bleSetNormalBean.winterLightLevel = data!!.getByteExtra("lightLevel", 0x11)
                            closeLightSwitch = data.getBooleanExtra("lightLevelSwitch", false)
                            refreshStateChanged()
                        }
                    }
                }
            }
        }
    }


    /**
     * Supplies the layout id to BaseSettingActivity; the synthetic row views used in this class
     * are bound to this layout's ids.
     */
    override fun getSetLayoutId(): Int {
        return R.layout.activity_setting_season_set
    }


    /**
     * 初始化总开关
     */
    fun initAllSwitch() {

        rlSeasonAllSiwtch.findViewById<TextView>(R.id.tvItemName).text = getString(R.string.isOpenSeason)
        // Assigned before the listener is attached, so this initial state neither fires the
        // listener nor writes back to the bean.
        switchAllSeason.isChecked = if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) bleSetNormalBean.summerSeasonState else bleSetNormalBean.winterSeasonState
        refreshSonView(switchAllSeason.isChecked)
        // Toggling shows or hides the sub-rows and stores the state in the bean at once; like the
        // other edits, it reaches the device only on Save.
        switchAllSeason.setOnCheckedChangeListener { _, isChecked ->
            refreshSonView(isChecked)
            if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) {
                bleSetNormalBean.summerSeasonState = isChecked
            } else {
                bleSetNormalBean.winterSeasonState = isChecked
            }
        }
    }

    fun refreshSonView(isChecked: Boolean) {
        // With the master switch off, the whole block of child rows is GONE and takes no layout
        // space.
        if (isChecked) llSeasonSonControl.visibility = View.VISIBLE
        else llSeasonSonControl.visibility = View.GONE
    }

    /**
     * Maps the two flags to one of four Contact state bytes; initStateChanged performs the inverse
     * mapping, so the two must be changed together.
     */
    fun getSwitchStateByte(): Byte {
        if (openLightSwitch && closeLightSwitch) {
            return Contact.command_Notify_Content_Season_Open2Open_Close2Open
        } else if (openLightSwitch && !closeLightSwitch) {
            return Contact.command_Notify_Content_Season_Open2Open_Close2Close
        } else if (!openLightSwitch && closeLightSwitch) {
            return Contact.command_Notify_Content_Season_Open2Stop_Close2Open
        } else if (!openLightSwitch && !closeLightSwitch) {
            return Contact.command_Notify_Content_Season_AllClose
        }
        return Contact.command_Notify_Content_Season_AllClose
    }

    @SuppressLint("SetTextI18n")
    fun refreshTimeChanged(seasonType: Int) {
        when (seasonType) {
            SettingSeasonSwitchActivity.SUMMER_TYPE -> {
                tvStarTimeState.text = "${add0(bleSetNormalBean.summerLightStartHour)}:${add0(bleSetNormalBean.summerLightStartMinute)}"
                tvEndTimeState.text = "${add0(bleSetNormalBean.summerLightEndHour)}:${add0(bleSetNormalBean.summerLightEndMinute)}"
            }
            SettingSeasonSwitchActivity.WINTER_TYPE -> {
                tvStarTimeState.text = "${add0(bleSetNormalBean.winterLightStartHour)}:${add0(bleSetNormalBean.winterLightStartMinute)}"
                tvEndTimeState.text = "${add0(bleSetNormalBean.winterLightEndHour)}:${add0(bleSetNormalBean.winterLightEndMinute)}"
            }
        }

    }

    /**
     * Pads one-digit values with a leading zero: 5 gives "05", 12 gives "12".
     */
    private fun add0(data: Int): String {
        return if (data < 10) "0" + data.toString()
        else data.toString()
    }

    /**
     * Redraws both switch labels from the flags, using the open or closed string.
     */
    private fun refreshStateChanged() {
        tvOpenLightState.text = if (openLightSwitch) getString(R.string.isOpen) else getString(R.string.isClose)
        tvCloseLightState.text = if (closeLightSwitch) getString(R.string.isOpen) else getString(R.string.isClose)
    }

    /**
     * A byte that matches none of the four constants leaves the flags as they were; the labels are
     * refreshed either way.
     */
    private fun initStateChanged(stateByte: Byte) {
        if (stateByte == Contact.command_Notify_Content_Season_AllClose) {
            openLightSwitch = false
            closeLightSwitch = false
        } else if (stateByte == Contact.command_Notify_Content_Season_Open2Stop_Close2Open) {
            openLightSwitch = false
            closeLightSwitch = true
        } else if (stateByte == Contact.command_Notify_Content_Season_Open2Open_Close2Close) {
            openLightSwitch = true
            closeLightSwitch = false
        } else if (stateByte == Contact.command_Notify_Content_Season_Open2Open_Close2Open) {
            openLightSwitch = true
            closeLightSwitch = true
        }
        refreshStateChanged()
    }


    /**
     * Request codes for the child screens; the same values are sent as the "timeMode" or
     * "lightLevelMode" extra.
     */
    companion object {
        val Season_Start_Mode = 0x01
        val Season_End_Mode = 0x02
        val Season_Open_Mode = 0x03
        val Season_Close_Mode = 0x04
    }
}

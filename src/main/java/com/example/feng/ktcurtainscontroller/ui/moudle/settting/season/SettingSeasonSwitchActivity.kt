/*
 * Shows whether the winter and summer season modes are on, using the inherited bleSetNormalBean,
 * and sends each row to SettingSeasonSetActivity. initView labels the two rows once. refreshState
 * runs again on every resume, so each row's text, colour and click handler follow the bean's
 * current flags. The two modes exclude each other: while one is on, tapping the other row only
 * shows a toast. The extras that open the next screen carry the current title, the season type,
 * the bean and the season command head type.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting.season

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseReceiveSettingActivity
import com.example.feng.ktcurtainscontroller.remote.Contact

import kotlinx.android.synthetic.main.activity_season_setting.*
import org.jetbrains.anko.textColor
import org.jetbrains.anko.startActivity

class SettingSeasonSwitchActivity : BaseReceiveSettingActivity() {

    /**
     * Both rows reuse one item layout, so the right-hand status TextView is looked up inside each
     * row container instead of by a unique id. lazy delays the lookup until the view exists.
     */
    val tvWinterState by lazy {
        rlWinter.findViewById<TextView>(R.id.tvItemSetContentRight)
    }
    val tvSummerState by lazy {
        rlSummer.findViewById<TextView>(R.id.tvItemSetContentRight)
    }

    /**
     * Season type codes sent as the seasonType extra. SettingSeasonTimeSetActivity reads them back
     * and falls back to SUMMER_TYPE when the extra is absent.
     */
    companion object {
        val SUMMER_TYPE = 0
        val WINTER_TYPE = 1
    }

    override fun initView() {
        super.initView()
        rlWinter.findViewById<TextView>(R.id.tvItemName).text = getString(R.string.winter)
        rlSummer.findViewById<TextView>(R.id.tvItemName).text = getString(R.string.summer)

    }
    override fun sonActivityOnResume() {
        super.sonActivityOnResume()
        refreshState()
    }

    override fun initToolbar() {
        super.initToolbar()
        ivRight.visibility= View.GONE
        tvRight.visibility= View.GONE
    }
    /**
     * Each row shows open or closed text, in the content colour when on and the not-selected
     * colour when off. The click listeners are assigned again on every call and replace the
     * earlier ones, so a row's behaviour follows the latest flags.
     */
    private fun refreshState(){
        bleSetNormalBean?.let {
            tvWinterState.text=if (it.winterSeasonState)getString(R.string.isOpen)else getString(R.string.isClose)
        }
        bleSetNormalBean?.let {
            tvWinterState.textColor=if (it.winterSeasonState)ContextCompat.getColor(this,R.color.textContentColor) else ContextCompat.getColor(this,R.color.notSelectColor)
        }
        bleSetNormalBean?.let {
            tvSummerState.text=if (it.summerSeasonState)getString(R.string.isOpen)else getString(R.string.isClose)
        }
        tvSummerState.textColor= if (bleSetNormalBean!!.summerSeasonState)ContextCompat.getColor(this,R.color.textContentColor) else ContextCompat.getColor(this,R.color.notSelectColor)


        //夏季模式开启时禁止操作冬季模式
        bleSetNormalBean?.let {
            if(it.summerSeasonState){
                rlWinter.setOnClickListener{
                    Toast.makeText(this,"请先关闭夏季模式再操作冬季模式",Toast.LENGTH_SHORT).show()
                }
            }else{
                rlWinter.setOnClickListener{
                    // The bean placed in the extras is the one held at click time, not the one
                    // from when the listener was set.
                    startActivity<SettingSeasonSetActivity>(Pair("lastActivity",tvTitle.text.toString()),
                            Pair("seasonType",WINTER_TYPE),
                            Pair("bleSetNormalBean",bleSetNormalBean),
                            Pair("activitySetType",Contact.command_Head_Type_Season))
                }
            }
        }

        //冬季模式开启时禁止操作夏季模式
        bleSetNormalBean?.let {
            if(it.winterSeasonState){
                rlSummer.setOnClickListener{
                    Toast.makeText(this,"请先关闭冬季模式再操作夏季模式",Toast.LENGTH_SHORT).show()
                }
            }else{
                rlSummer.setOnClickListener{
                    startActivity<SettingSeasonSetActivity>(Pair("lastActivity",tvTitle.text.toString()),
                            Pair("seasonType",SUMMER_TYPE),
                            Pair("bleSetNormalBean",bleSetNormalBean),
                            Pair("activitySetType",Contact.command_Head_Type_Season))
                }
            }
        }
    }
    override fun getSetLayoutId(): Int {
        return R.layout.activity_season_setting
    }

}

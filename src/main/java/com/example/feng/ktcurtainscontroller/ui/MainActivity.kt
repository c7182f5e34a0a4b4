/*
 * Hosts two tabs, timed control and scene control, in the single container flMainContent.
 * setFragmentReplace swaps the fragment, retitles the header and rebinds the right-hand add icon,
 * then setSelectButtonColor recolours the bottom bar to match. init starts BluetoothService with a
 * callback that refreshes the timed fragment's saved data. Each resume refreshes device data
 * through SqlTools. On destroy the service is closed and every activity tracked by AppManager is
 * finished.
 */
package com.example.feng.ktcurtainscontroller.ui

import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.evnovio.kutil.AppManager
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseActivity
import com.example.feng.ktcurtainscontroller.service.BluetoothService
import com.example.feng.ktcurtainscontroller.sqlite.DAO.factory.SceneDAOFactory
import com.example.feng.ktcurtainscontroller.tool.SqlTools
import com.example.feng.ktcurtainscontroller.ui.moudle.scene.SceneDeviceActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.scene.SceneFragment
import com.example.feng.ktcurtainscontroller.ui.moudle.timely.TimelyFragment
import com.example.feng.ktcurtainscontroller.ui.moudle.timely.TimelyScanActivity

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor

class MainActivity : BaseActivity() {
    //标识当前显示的Fragment
    private var timelyControl = 0
    private val sceneControl = 1
    /**
     * Starts at the timed tab, so the first initView shows the timed fragment.
     */
    private var currentFragmentPosition = timelyControl
    /**
     * Lazy, so each fragment is built once on first use and the same instance is reused on every
     * tab switch.
     */
    private val sceneFragment by lazy { SceneFragment() }
    private val timelyFragment by lazy { TimelyFragment() }
    private val fragmentManager: FragmentManager by lazy { supportFragmentManager }

    override fun getSetLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun init() {
        super.init()
        // Reading timelyFragment inside this callback creates the lazy instance if the timed tab
        // has not been shown yet.
        BluetoothService.start(this) {
            timelyFragment.refreshSaveData()
        }

    }

    override fun initView() {
        super.initView()
        val rlLeftButton = findViewById<RelativeLayout>(R.id.rlLeftButton)
        // This screen shows no left header button.
        rlLeftButton.visibility = View.GONE
        val ivRight = findViewById<ImageView>(R.id.ivRight)
        ivRight.setImageResource(R.mipmap.icon_add_default)
        // Shows the tab held in currentFragmentPosition before the bottom-bar click listeners are
        // bound.
        setFragmentReplace(currentFragmentPosition)
        val llTimelyControl = findViewById<LinearLayout>(R.id.llTimelyControl)
        llTimelyControl.setOnClickListener {
            setFragmentReplace(timelyControl)
        }
        val llSceneControl = findViewById<LinearLayout>(R.id.llSceneControl)
        llSceneControl.setOnClickListener {
            setFragmentReplace(sceneControl)
        }
    }

    override fun sonActivityOnResume() {
        super.sonActivityOnResume()
        SqlTools.updataDevice(applicationContext)
    }

    /**
     * Any type other than 0 or 1 commits an empty transaction and leaves the header and colours
     * unchanged.
     */
    private fun setFragmentReplace(type: Int) {
        val transaction = fragmentManager.beginTransaction()
        when (type) {
            timelyControl -> {
                currentFragmentPosition = timelyControl
                transaction.replace(R.id.flMainContent, timelyFragment)
                val tvTitle = findViewById<TextView>(R.id.tvTitle)
                tvTitle.text = getString(R.string.timelyControl)
                val ivRight = findViewById<ImageView>(R.id.ivRight)
                // The listener is replaced on every switch, so the shared add icon always starts
                // the action of the tab now shown.
                ivRight.setOnClickListener {
                    timelyAddDevice()
                }
            }
            sceneControl -> {
                currentFragmentPosition = sceneControl
                transaction.replace(R.id.flMainContent, sceneFragment)
                val tvTitle = findViewById<TextView>(R.id.tvTitle)
                tvTitle.text = getString(R.string.sceneControl)
                val ivRight = findViewById<ImageView>(R.id.ivRight)
                ivRight.setOnClickListener {
                    sceneAddDevice()
                }
            }
        }
        // commit only schedules the replace, so the fragment is attached after this method
        // returns, while the title and colours change at once.
        transaction.commit()
        setSelectButtonColor(type)
    }

    /**
     * 定时控制添加设备
     */
    fun timelyAddDevice() {
        // The timed-control title is passed under the "lastActivity" extra.
        startActivity<TimelyScanActivity>("lastActivity" to getString(R.string.timelyControl))
    }

    /**
     *  场景控制添加设备
     */
    fun sceneAddDevice() {
        // Counts every stored scene; 5 scenes opens the editor, while 6 or more shows the
        // sceneErr2 toast instead.
        val listSize = SceneDAOFactory.getSceneDAOInstance(this).findAll().size
        if (listSize >= 6) {
            val message = getString(R.string.sceneErr2)
            val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
            toast.show()
        } else {
            // Opens the scene editor in add mode and passes the scene-control title under
            // "lastActivity".
            startActivity<SceneDeviceActivity>("activityMode" to SceneFragment.ADD_SCENE_MODE, "lastActivity" to getString(R.string.sceneControl))
        }
    }

    /**
     * 根据选择设置底部选择按钮的颜色
     * @param type position
     */
    private fun setSelectButtonColor(type: Int) {
        // The chosen tab gets the orange icon and selectColor, and the other tab gets the gray
        // icon and notSelectColor.
        when (type) {
            timelyControl -> {
                val ivTimelyControl = findViewById<ImageView>(R.id.ivTimelyControl)
                ivTimelyControl.setImageResource(R.drawable.icon_control_timely_orange)
                val tvTimelyControl = findViewById<TextView>(R.id.tvTimelyControl)
                tvTimelyControl.textColor = ContextCompat.getColor(this, R.color.selectColor)
                val ivSceneControl = findViewById<ImageView>(R.id.ivSceneControl)
                ivSceneControl.setImageResource(R.drawable.icon_control_scene_gray)
                val tvSceneControl = findViewById<TextView>(R.id.tvSceneControl)
                tvSceneControl.textColor = ContextCompat.getColor(this, R.color.notSelectColor)
            }
            sceneControl -> {
                val ivSceneControl = findViewById<ImageView>(R.id.ivSceneControl)
                ivSceneControl.setImageResource(R.drawable.icon_control_scene_orange)
                val tvSceneControl = findViewById<TextView>(R.id.tvSceneControl)
                tvSceneControl.textColor = ContextCompat.getColor(this, R.color.selectColor)
                val ivTimelyControl = findViewById<ImageView>(R.id.ivTimelyControl)
                ivTimelyControl.setImageResource(R.drawable.icon_control_timely_gray)
                val tvTimelyControl = findViewById<TextView>(R.id.tvTimelyControl)
                tvTimelyControl.textColor = ContextCompat.getColor(this, R.color.notSelectColor)
            }
        }
    }

    override fun onActivityDestroy() {
        super.onActivityDestroy()
        // The safe call skips closing when no service instance exists.
        BluetoothService.instance?.closeServiceSelf()
        AppManager.getAppManager().finishAllActivity()
    }
}

/*
 * Draws a curtain in one of ten image frames according to a progress value from 0 to 100, and lets
 * the user change that value by dragging. It receives touch events from the host
 * BaseControlActivity. onAttach stores the host, init registers the listener with it, and
 * onDestroy unregisters it. While dragging, finger travel divided by 5 is added to the progress
 * and the image updates through notifyDeviceUi. When the finger lifts after a counted drag,
 * onTouchEndListener is called with the final progress. deviceType chooses both the drag axis (X
 * for chuizhi_TYPE, Y for the others) and the image set.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.weight.fragment

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.evnovio.kutil.view.ViewTools
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseControlActivity
import com.example.feng.ktcurtainscontroller.base.BaseFragment
import com.example.feng.ktcurtainscontroller.interface_.MyOnTouchListener
import com.example.feng.ktcurtainscontroller.remote.Contact
import kotlinx.android.synthetic.main.fragment_control_device.*
import kotlin.math.abs

class ControlFragment : BaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.fragment_control_device
    }


    override fun initView(view: View) {
        super.initView(view)
        // flTouchControl is the hit area: a drag counts only when its touch-down point lies inside
        // this frame.
        flTouchControl = view.findViewById<FrameLayout>(R.id.flTouchControl)
    }

    override fun init() {
        super.init()
        // Registration uses the host stored in onAttach; if that is null, nothing is registered
        // and the fragment gets no touches.
        activity?.registerMyOnTouchListener(onTouchEventListener)
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // The host must be a BaseControlActivity, or this cast throws.
        this.activity = activity as BaseControlActivity
    }

    override fun onDestroy() {
        super.onDestroy()
        activity?.unregisterMyOnTouchListener(onTouchEventListener)
    }

    var activity: BaseControlActivity? = null
    var flTouchControl: FrameLayout? = null

    /**
     * Each array holds ten frames in order, and notifyDeviceUi picks one by progress divided by
     * 10.
     */
    val imgBaiyeArray = arrayOf(R.mipmap.device_baiye0, R.mipmap.device_baiye1, R.mipmap.device_baiye2, R.mipmap.device_baiye3,
            R.mipmap.device_baiye4, R.mipmap.device_baiye5, R.mipmap.device_baiye6, R.mipmap.device_baiye7, R.mipmap.device_baiye8, R.mipmap.device_baiye9)
    val imgChuizhiResArray = arrayOf(R.mipmap.device_chuizhi0, R.mipmap.device_chuizhi1, R.mipmap.device_chuizhi2, R.mipmap.device_chuizhi3, R.mipmap.device_chuizhi4,
            R.mipmap.device_chuizhi5, R.mipmap.device_chuizhi6, R.mipmap.device_chuizhi7, R.mipmap.device_chuizhi8, R.mipmap.device_chuizhi9)
    val imgFengchaoResArray = arrayOf(R.mipmap.device_fengchao0, R.mipmap.device_fengchao1, R.mipmap.device_fengchao2, R.mipmap.device_fengchao3, R.mipmap.device_fengchao4,
            R.mipmap.device_fengchao5, R.mipmap.device_fengchao6, R.mipmap.device_fengchao7, R.mipmap.device_fengchao8, R.mipmap.device_fengchao9)
    val imgXiangelilaResArray = arrayOf(R.mipmap.device_xianggelila0, R.mipmap.device_xianggelila1, R.mipmap.device_xianggelila2,
            R.mipmap.device_xianggelila3, R.mipmap.device_xianggelila4, R.mipmap.device_xianggelila5, R.mipmap.device_xianggelila6
            , R.mipmap.device_xianggelila7, R.mipmap.device_xianggelila8, R.mipmap.device_xianggelila9)
    val imgJuanlianResArray = arrayOf(R.mipmap.device_juanlian0, R.mipmap.device_juanlian1, R.mipmap.device_juanlian2, R.mipmap.device_juanlian3,
            R.mipmap.device_juanlian4, R.mipmap.device_juanlian5, R.mipmap.device_juanlian6, R.mipmap.device_juanlian7, R.mipmap.device_juanlian8,
            R.mipmap.device_juanlian9)
    val imgRoushaResArray = arrayOf(R.mipmap.device_rousha0, R.mipmap.device_rousha1, R.mipmap.device_rousha2,
            R.mipmap.device_rousha3, R.mipmap.device_rousha4, R.mipmap.device_rousha5, R.mipmap.device_rousha6, R.mipmap.device_rousha7,
            R.mipmap.device_rousha8, R.mipmap.device_rousha9)


    //当划动停止后，调用的方法，参数为当前进度
    var onTouchEndListener: (currentProgress: Int) -> Unit = { }

    var startTouchX = 0f
    var startTouchY = 0f
    var endTouchX = 0f
    var endTouchY = 0f
    var isMove = false   //是否在移动
    /**
     * Chooses the drag axis in the listener and the image array in notifyDeviceUi.
     */
    var deviceType = 1

    var currentProgress = 0  //当前的进度

    /**
     * Shared drag state lives in the fragment's fields, so one gesture spans DOWN, MOVE and UP
     * calls. MOVE returns isMove, and every other path returns false.
     */
    val onTouchEventListener: MyOnTouchListener = object : MyOnTouchListener {
        override fun onTouch(ev: MotionEvent?): Boolean {
            if (deviceType == Contact.chuizhi_TYPE) {
                when (ev?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // The start point feeds both the 5-pixel movement threshold and the hit
                        // test against flTouchControl.
                        startTouchX = ev.x
                        startTouchY = ev.y
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // For chuizhi_TYPE the drag uses the X axis. On the first move after a
                        // reset the reference is the current point, so that move adds 0.
                        val lastTouchX = if (endTouchX == 0f && endTouchY == 0f) ev.x else endTouchX
                        endTouchX = ev.x   //更新endTouchX
                        endTouchY = ev.y //更新endTouchY
                        //计算手指的移动距离
                        val moveDistance = (endTouchX - lastTouchX) / 5   //除以5调节滑动的速度
                        //手指在X轴上的移动距离>=5认为是在移动，放开手后才会回调
                        if (abs(startTouchX - lastTouchX) >= 5 && ViewTools.isTouchPointInView(flTouchControl, startTouchX, startTouchY)) {
                            //是否移动过
                            isMove = true
                            // Example: progress 40 and a 25 px move to the right give 40 + 5 = 45.
                            // A 12 px move to the left gives 40 - 2.4 = 37.6, which toInt
                            // truncates to 37.
                            val newPosition = (currentProgress + moveDistance).toInt()
                            if (newPosition <= 0) {
                                notifyDeviceUi(0)
                            } else if (newPosition >= 100) {
                                notifyDeviceUi(100)
                            } else {
                                notifyDeviceUi(newPosition)
                            }
                        }
                        // Once set, isMove stays true until ACTION_UP, so later moves in the same
                        // gesture also return true.
                        return isMove
                    }
                    // End points are cleared on every release. The end listener fires only when the
                    // finger lifts after a counted move, with the final progress.
                    MotionEvent.ACTION_UP -> {    //手指放开停止控制，回调当前进度
                        endTouchY = 0f  //手指放开后，滑动停止点置0
                        endTouchX = 0f
                        if (isMove) {
                            isMove = false
                            onTouchEndListener(currentProgress)
                        }
                    }
                }
            } else {
                // For every type other than chuizhi_TYPE, the same steps run on the Y axis, so
                // dragging down (growing Y) raises the progress.
                when (ev?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        startTouchX = ev.x
                        startTouchY = ev.y
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Example: a previous Y of 300 and a new Y of 350 give a move distance of
                        // 10, which adds 10 to the progress.
                        val lastTouchY = if (endTouchX == 0f && endTouchY == 0f) ev.y else endTouchY
                        endTouchX = ev.x   //更新endTouchX
                        endTouchY = ev.y //更新endTouchY
                        //计算手指的移动距离
                        val moveDistance = (endTouchY - lastTouchY) / 5   //除以5调节滑动的速度
                        //手指在Y轴上的移动距离>=5认为是在移动，放开手后才会回调
                        if (abs(startTouchY - lastTouchY) >= 5 && ViewTools.isTouchPointInView(flTouchControl, startTouchX, startTouchY)) {
                            //是否移动过
                            isMove = true
                            val newPosition = (currentProgress + moveDistance).toInt()
                            if (newPosition <= 0) {
                                notifyDeviceUi(0)
                            } else if (newPosition >= 100) {
                                notifyDeviceUi(100)
                            } else {
                                notifyDeviceUi(newPosition)
                            }
                        }
                        return isMove
                    }
                    MotionEvent.ACTION_UP -> {    //手指放开停止控制，回调当前进度
                        endTouchY = 0f  //手指放开后，滑动停止点置0
                        endTouchX = 0f
                        if (isMove) {
                            isMove = false
                            onTouchEndListener(currentProgress)
                        }
                    }
                }
            }
            return false
        }
    }

    /**
     * Any deviceType that matches none of the branches falls back to the baiye frames.
     */
    fun notifyDeviceUi(newPosition: Int) {
        currentProgress = newPosition
        var imgArray: Array<Int> = imgBaiyeArray
        when (deviceType){
            Contact.baiye_TYPE ->{
                imgArray = imgBaiyeArray
            }
            Contact.chuizhi_TYPE -> {
                imgArray = imgChuizhiResArray
            }
            Contact.fengchao_TYPE -> {
                imgArray = imgFengchaoResArray
            }
            Contact.xianggelila_TYPE -> {
                imgArray = imgXiangelilaResArray
            }
            Contact.juanlian_TYPE -> {
                imgArray = imgJuanlianResArray
            }
            Contact.rousha_TYPE -> {
                imgArray = imgRoushaResArray
            }
        }

        // Clamping keeps imgIndex within 0 to 10 even when callers pass values outside 0 to 100.
        currentProgress = if (currentProgress <= 0) 0 else currentProgress   //<= 0 置0
        currentProgress = if (currentProgress >= 100) 100 else currentProgress   // >= 100 置100
        // Example: 37 gives frame 3 and 99 gives 9. 100 gives 10, which is capped to 9 below, so
        // frame 9 covers 90 to 100.
        val imgIndex = currentProgress / 10  //获取显示的图片序号
        //当 == 10 时，图片的序号置最大值
        ivTouchControl.setImageResource(imgArray[if (imgIndex == 10) 9 else imgIndex])
    }

}

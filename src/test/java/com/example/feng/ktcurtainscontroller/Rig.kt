package com.example.feng.ktcurtainscontroller

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.clj.fastble.BleManager
import com.evnovio.kutil.AppManager
import com.evnovio.kutil.PermissionTool
import com.example.feng.ktcurtainscontroller.bean.BleSaveBean
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.callback.BleWriteCallbackImpl
import com.example.feng.ktcurtainscontroller.service.BluetoothService
import com.example.feng.ktcurtainscontroller.sqlite.DAO.factory.BleDAOFactory
import com.example.feng.ktcurtainscontroller.tool.SqlTools
import com.example.feng.ktcurtainscontroller.ui.moudle.weight.fragment.ControlFragment
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import standin.CurtainMotor
import java.time.Duration

/**
 * Shared set-up: a phone with BLE, Bluetooth and GPS on and the app's permissions granted, the
 * app's static state cleared, one stand-in motor, and the system's part in starting screens and
 * services while time passes.
 */
abstract class Rig {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val bluetoothAdapter: BluetoothAdapter get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val motor = CurtainMotor()
    /** Open screens, bottom first, with the request code each was started for. */
    val screens = ArrayList<Pair<ActivityController<out Activity>, Int>>()
    private val services = HashMap<Class<*>, ServiceController<out Service>>()

    @Before
    fun resetApp() {
        // The last test's service goes first, so that closing its links schedules no rescan.
        BluetoothService.instance = null
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        BleManager.getInstance().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        BleUtils.correspondBleList.clear(); BleUtils.connectedBleList.clear(); BleUtils.scanDeviceInfoList.clear()
        SqlTools.saveBleDeviceList.clear()
        PermissionTool.notPermission = 0
        (BleWriteCallbackImpl::class.java.getDeclaredField("againSendNumbers").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
        AppManager.getAppManager().finishAllActivity()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        shadowOf(bluetoothAdapter).setEnabled(true)
        gps(true)
    }

    fun gps(on: Boolean) = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        .setProviderEnabled(LocationManager.GPS_PROVIDER, on)

    /** Lets [ms] pass on the main looper, starting the services the app asks for on the way. */
    fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 100)))
            left -= 100
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                // One instance per service class, as on a phone: a second start only calls onStartCommand.
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<out Service>
                services.getOrPut(type) { Robolectric.buildService(type, intent).create() }.startCommand(0, 1)
            }
        }
    }

    /** Passes time in steps until [done] holds; fails after [ms]. */
    fun passUntil(ms: Long = 5000, done: () -> Boolean) {
        var waited = 0L
        while (!done()) {
            check(waited < ms) { "not done after $ms ms" }
            pass(100); waited += 100
        }
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type), requestCode: Int = -1): T {
        screens.lastOrNull()?.first?.let { if (!it.get().isFinishing) it.pause().stop() }
        val controller = Robolectric.buildActivity(type, intent).setup()
        screens += controller to requestCode
        pass(100)
        return controller.get()
    }

    /** Opens the screen the top screen asked for, checking its class. */
    fun <T : Activity> follow(type: Class<T>): T {
        val started = checkNotNull(shadowOf(screens.last().first.get()).nextStartedActivityForResult) { "no screen opened" }
        shadowOf(app).nextStartedActivity
        assertEquals(type.name, started.intent.component!!.className)
        return launch(type, started.intent, started.requestCode)
    }

    /** Destroys the finished screens on top, handing each one's result to the screen below. */
    fun closeFinished() {
        while (screens.size > 1 && screens.last().first.get().isFinishing) {
            val (top, code) = screens.removeAt(screens.size - 1)
            val below = screens.last().first
            top.pause().stop().destroy()
            if (code >= 0) shadowOf(below.get()).callOnActivityResult(code, shadowOf(top.get()).resultCode, shadowOf(top.get()).resultIntent)
            if (!below.get().isFinishing) below.restart().resume()
            pass(100)
        }
    }

    /** A motor saved in SQLite with its password (or [password]), as after adding it once. */
    fun saveMotor(saved: CurtainMotor = motor, password: Int = saved.password) =
        BleDAOFactory.getBleBeanDAOInstance(app).insert(BleSaveBean(saved.name, saved.mac, password))

    /** The main screen open with the saved motor connected and logged in (its clock set). */
    fun connectedMain(limits: Boolean = true): Activity {
        motor.topLimitSet = limits; motor.bottomLimitSet = limits; motor.position = 50
        motor.install(app)
        saveMotor()
        val main = launch(com.example.feng.ktcurtainscontroller.ui.MainActivity::class.java)
        passUntil(8000) { motor.clock != null }
        pass(200)
        return main
    }

    /** The app's copy of the motor's settings. */
    fun bean(): BleSetNormalBean = BleSetNormalBean.findBleDeviceBean(motor.mac, BleUtils.correspondBleList)!!.bleSetNormalBean

    /** The content of the commands of [type] the motor received (check byte dropped). */
    fun sent(type: Int) = motor.commands.filter { it[3] == type.toByte() }.map { it.copyOfRange(5, it.size - 1).map { b -> b.toInt() and 0xFF } }

    /** What the app asked to start since the last look: class names, or actions. */
    fun started(): List<String> = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className ?: it.action!! }.toList()

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Types [text] into the latest edit-box dialog and confirms it. */
    fun answerEditDialog(text: String): EditText {
        val dialog = dialog() as AlertDialog
        val edit = find<EditText>(dialog.window!!.decorView)!!
        edit.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        pass(100)
        return edit
    }

    /** Picks entry [index] of the latest list dialog. */
    fun pickListItem(index: Int) {
        val dialog = dialog() as MaterialDialog
        pass(100)
        dialog.recyclerView.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        pass(100)
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        pass(100)
    }

    /** Presses view [id] with a finger, through the window at its place on screen (down only, or down and up). */
    fun press(activity: Activity, id: Int, release: Boolean = false) {
        val view = activity.findViewById<View>(id)
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        fun touch(action: Int) = activity.dispatchTouchEvent(
            MotionEvent.obtain(0, 0, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        touch(MotionEvent.ACTION_DOWN)
        if (release) touch(MotionEvent.ACTION_UP)
        pass(100)
    }

    /** Drags a finger across the curtain picture of a control screen by (dx, dy) pixels past a 10 px start, [fromX] right of its centre. */
    fun drag(activity: Activity, dx: Float, dy: Float, fromX: Float = 0f) {
        val fragments = (activity as android.support.v4.app.FragmentActivity).supportFragmentManager
        val area = (fragments.findFragmentById(R.id.fragmentControl) as ControlFragment).flTouchControl!!
        check(area.width > 0 && area.height > 0) { "the curtain picture has no size: ${area.width}x${area.height}" }
        val at = IntArray(2).also { area.getLocationOnScreen(it) }
        val x = at[0] + area.width / 2f + fromX
        val y = at[1] + area.height / 2f
        val sx = Math.signum(dx) * 10; val sy = Math.signum(dy) * 10
        fun touch(action: Int, px: Float, py: Float) = activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, px, py, 0))
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_MOVE, x + sx, y + sy)
        touch(MotionEvent.ACTION_MOVE, x + sx + dx, y + sy + dy)
        touch(MotionEvent.ACTION_UP, x + sx + dx, y + sy + dy)
        pass(100)
    }

    /** Taps row [index] of a list (long press with [long]). */
    fun tapRow(list: RecyclerView, index: Int, long: Boolean = false) {
        pass(100)
        val row = list.layoutManager!!.findViewByPosition(index)!!
        if (long) row.performLongClick() else row.performClick()
        pass(100)
    }

    inline fun <reified T : View> find(view: View): T? = all(view).filterIsInstance<T>().firstOrNull()

    fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    /** Visible texts under [view], in order. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}

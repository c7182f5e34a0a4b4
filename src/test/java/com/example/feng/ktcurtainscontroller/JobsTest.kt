/*
 * Drives the app through Robolectric one user job at a time, checking both the screens and what
 * the motor received or now holds. Most tests begin with connectedMain or settings, which reach a
 * connected motor. Clicks, dialog answers and timed waits then move the job forward. As the
 * assertions use them, sent(type) gives the content bytes of each frame of that type the motor
 * got, and bean() gives the settings the app keeps for the motor. follow returns the screen that
 * the last action started.
 */
package com.example.feng.ktcurtainscontroller

import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.Switch
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.evnovio.kutil.showSnack
import com.example.feng.ktcurtainscontroller.bean.BleSaveBean
import com.example.feng.ktcurtainscontroller.bean.SceneBean
import com.example.feng.ktcurtainscontroller.bean.SceneOperationBean
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.service.BluetoothService
import com.example.feng.ktcurtainscontroller.sqlite.DAO.factory.BleDAOFactory
import com.example.feng.ktcurtainscontroller.sqlite.DAO.factory.SceneDAOFactory
import com.example.feng.ktcurtainscontroller.tool.MyTimeSetTool
import com.example.feng.ktcurtainscontroller.ui.MainActivity
import com.example.feng.ktcurtainscontroller.ui.SplashActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.scene.SceneAddDeviceListActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.scene.SceneDeviceActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.scene.SceneDeviceControlActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.scene.SceneFragment
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.MainSettingActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.SettingDeviceTypeActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.SettingDirectionSwitchActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.SettingLimitActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.SettingOperationSwitchActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.SettingSpeedActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.season.SettingSeasonSetActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.season.SettingSeasonSwitchActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.timing.SettingTimingConfigActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.timing.SettingTimingListActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.timely.GuidePagerActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.timely.TimelyControlActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.timely.TimelyFragment
import com.example.feng.ktcurtainscontroller.ui.moudle.timely.TimelyScanActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.weight.fragment.ControlFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** One test a job of JOBS.md, each from the screen that starts it, against the stand-in motor. */
@RunWith(RobolectricTestRunner::class)
class JobsTest : Rig() {

    private fun string(id: Int) = app.getString(id)
    /**
     * Finds the settings row by its id, then reads the state text on its right-hand side
     * (tvSetState).
     */
    private fun rowState(activity: android.app.Activity, row: Int) =
        activity.findViewById<View>(row).findViewById<TextView>(R.id.tvSetState).text.toString()

    /** The settings screen of the connected motor, opened as the control screen opens it. */
    private fun settings(limits: Boolean = true): MainSettingActivity {
        // job11 passes false, then sets the top limit itself and checks that the bottom one stays
        // unset.
        connectedMain(limits)
        // Uses the same extras the control screen passes: the motor's MAC and the title of the
        // screen it came from.
        return launch(MainSettingActivity::class.java, Intent(app, MainSettingActivity::class.java)
            .putExtra("bleDeviceMac", motor.mac).putExtra("lastActivity", string(R.string.timelyControl)))
    }

    @Test
    fun job01_splashOpensTheMainScreenAfterTwoSeconds() {
        val splash = launch(SplashActivity::class.java)
        // The splash image is checked through the resource id it was created from.
        assertEquals(R.mipmap.back_splash_en, shadowOf(splash.findViewById<ImageView>(R.id.ivSplash).drawable).createdFromResId)
        // Nothing has started at 1700 ms, and by 2100 ms MainActivity has started and the splash
        // is finishing. The delay therefore falls between those two times.
        pass(1700)
        assertNull(shadowOf(app).peekNextStartedActivity())
        pass(400)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
        // Left with Back within the two seconds, the splash opens nothing later.
        launch(SplashActivity::class.java).onBackPressed()
        // The splash left with Back is paused, stopped and destroyed. Even 2500 ms later no start
        // is queued.
        screens.last().first.pause().stop().destroy()
        pass(2500)
        assertNull(shadowOf(app).peekNextStartedActivity())
    }

    @Test
    fun job02_mainScreenSwapsTabsStartsAndStopsTheService() {
        val main = launch(MainActivity::class.java)
        assertNotNull(BluetoothService.instance)
        assertEquals(string(R.string.timelyControl), main.findViewById<TextView>(R.id.tvTitle).text)
        click(main, R.id.ivRight)
        assertEquals(TimelyScanActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        click(main, R.id.llSceneControl)
        assertEquals(string(R.string.sceneControl), main.findViewById<TextView>(R.id.tvTitle).text)
        assertTrue((main as FragmentActivity).supportFragmentManager.findFragmentById(R.id.flMainContent) is SceneFragment)
        assertEquals(app.getColor(R.color.selectColor), main.findViewById<TextView>(R.id.tvSceneControl).currentTextColor)
        click(main, R.id.ivRight)
        val scene = shadowOf(app).nextStartedActivity
        assertEquals(SceneDeviceActivity::class.java.name, scene.component!!.className)
        // The right-hand button on the scene tab opens the scene editor with activityMode 9.
        assertEquals(9, scene.getIntExtra("activityMode", 0))
        repeat(6) { SceneDAOFactory.getSceneDAOInstance(app).insert(SceneBean("s$it", ArrayList())) }
        // Once six scenes are saved, the same button opens nothing and only shows sceneErr2.
        click(main, R.id.ivRight)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(string(R.string.sceneErr2), ShadowToast.getTextOfLatestToast())

        click(main, R.id.llTimelyControl)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.flMainContent) is TimelyFragment)
        click(main, R.id.ivRight)
        val scan = follow(TimelyScanActivity::class.java)
        // Destroying the main screen also stops the service and finishes the scan screen opened
        // from it.
        screens[0].first.destroy()
        assertNull(BluetoothService.instance)
        assertTrue(scan.isFinishing)
    }

    @Test
    fun job03_serviceConnectsEverySavedMotorLogsInAndReconnectsAfterADrop() {
        // A second motor with its own MAC and password is saved, so the service has two devices to
        // connect.
        val second = standin.CurtainMotor("Study Shade", "C0:FF:EE:00:00:02", 2468).install(app)
        saveMotor(second)
        connectedMain()
        // The login content is the password in two bytes, high byte first: 0x04D2 = 4 × 256 + 210
        // = 1234, the password job05 enters.
        assertEquals(listOf(listOf(0x04, 0xD2)), sent(0x01))
        // Waits for the second motor's clock to be set, meaning it too went through login and
        // setup.
        passUntil { second.clock != null }
        assertEquals(motor.type, bean().deviceType)
        motor.powerOff()
        pass(300)
        // Within 300 ms of power-off the first motor drops out of connectedBleList, while the
        // second stays.
        assertEquals(listOf(second.mac), BleUtils.connectedBleList.map { it.bleDevice.mac })
        motor.powerOn()
        // A second login frame, sent with no action from the test, shows the service reconnected
        // by itself.
        passUntil { sent(0x01).size == 2 }
        assertTrue(motor.isConnected)
    }

    @Test
    fun job04_aNotificationIsParsedIntoTheSettingsAndAcknowledged() {
        connectedMain()
        // A frame of the electric notify type (0x23) whose last content byte is 66 should set the
        // battery level to 66.
        motor.sendFrame(0x23, 0, 0, 0, 0, 66)
        pass(200)
        assertEquals(66, bean().deviceElectric)
        // Traced through Contact: tag 55 aa, head value a5, the notification's type 23, length 01,
        // success content 01, check 31.
        assertEquals("55 aa a5 23 01 01 31", standin.CurtainMotor.hex(motor.acknowledgements.last()))
    }

    @Test
    fun job05_addingAMotorLogsInSavesItAndOpensItsSettings() {
        motor.install(app)
        val main = launch(MainActivity::class.java)
        click(main, R.id.ivRight)
        val scan = follow(TimelyScanActivity::class.java)
        val list = scan.findViewById<RecyclerView>(R.id.rvScanDevice)
        // The scan fills the list and hides the progress bar before the row's name is checked.
        passUntil { list.adapter!!.itemCount > 0 }
        assertEquals(View.GONE, scan.findViewById<View>(R.id.llProgressBar).visibility)
        pass(100)
        assertEquals(listOf(motor.name), texts(list))
        tapRow(list, 0)
        val guide = follow(GuidePagerActivity::class.java)
        click(guide, R.id.tvAgree)
        // The password dialog appears once the guide is agreed to, so the test waits for it.
        passUntil { dialog().isShowing && find<EditText>(dialog().window!!.decorView) != null }
        val asked = dialog()
        answerEditDialog("9999")
        passUntil { ShadowToast.getTextOfLatestToast() == "${motor.name}:${string(R.string.passwordErr)}" }
        // A wrong password shows passwordErr prefixed with the motor's name, then opens a new
        // password dialog instead of reusing the old one.
        assertTrue(dialog() !== asked && dialog().isShowing && find<EditText>(dialog().window!!.decorView) != null)
        answerEditDialog("1234")
        passUntil { guide.isFinishing }
        // The right password saves the motor with it, finishes the guide and opens its settings.
        assertEquals(listOf(BleSaveBean(motor.name, motor.mac, 1234)), BleDAOFactory.getBleBeanDAOInstance(app).findAll())
        assertEquals(MainSettingActivity::class.java.name, shadowOf(guide).nextStartedActivity.component!!.className)
        closeFinished()
        assertTrue(scan.isFinishing)
    }

    @Test
    fun job06_savedDevicesShowTheirStateOpenControlOrAreDeleted() {
        val main = connectedMain()
        val list = main.findViewById<RecyclerView>(R.id.rvSaveDeviceList)
        pass(100)
        // A saved motor that is connected shows its name and the connected text.
        assertEquals(listOf(motor.name, string(R.string.connected)), texts(list))
        tapRow(list, 0)
        assertEquals(TimelyControlActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        motor.powerOff()
        pass(300)
        assertEquals(listOf(motor.name, string(R.string.dontConnect)), texts(list))
        tapRow(list, 0)
        // For a disconnected row a tap offers a list, where item 1 deletes the saved motor; the
        // empty icon then shows.
        pickListItem(1)
        assertTrue(BleDAOFactory.getBleBeanDAOInstance(app).findAll().isEmpty())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.llEmptyIcon).visibility)
    }

    @Test
    fun job07_controlScreenJogsOpensTheCurtainAndFollowsItsMoves() {
        motor.jog = 1
        val main = connectedMain()
        tapRow(main.findViewById(R.id.rvSaveDeviceList), 0)
        val control = follow(TimelyControlActivity::class.java)
        pass(200)
        // The battery text shows the 80% the motor reports.
        assertEquals("${string(R.string.electric)}:80%", control.findViewById<TextView>(R.id.tvElectric).text)
        press(control, R.id.ivClose, release = true)
        // With jog on, a press sends close (02) and its release sends stop (03).
        assertEquals(listOf(listOf(0x02), listOf(0x03)), sent(0x0A))
        bean().operationSwitch = 0
        press(control, R.id.ivOpen, release = true)
        // With operationSwitch set to 0, the release sends nothing, so only open (01) is added and
        // the curtain runs all the way to 0.
        assertEquals(listOf(listOf(0x02), listOf(0x03), listOf(0x01)), sent(0x0A))
        passUntil { motor.position == 0 }
        pass(200)
        val fragment = control.supportFragmentManager.findFragmentById(R.id.fragmentControl) as ControlFragment
        // The control fragment's progress follows the position the motor reports.
        assertEquals(0, fragment.currentProgress)
    }

    @Test
    fun job08_renameConfirmedByTheMotorIsShownAndSaved() {
        val settings = settings()
        assertEquals(motor.name, rowState(settings, R.id.rlDeviceName))
        click(settings, R.id.rlDeviceName)
        answerEditDialog("Bedroom")
        pass(200)
        assertEquals("Bedroom", motor.name)
        assertEquals("Bedroom", rowState(settings, R.id.rlDeviceName))
        // 200 ms after the answer, the motor, the settings row and the saved device all carry the
        // new name.
        assertEquals("Bedroom", BleDAOFactory.getBleBeanDAOInstance(app).findAll().single().bleName)
    }

    @Test
    fun job09_deviceTypeSavedOnTheMotorClosesTheScreen() {
        val settings = settings()
        click(settings, R.id.rlDeviceType)
        val types = follow(SettingDeviceTypeActivity::class.java)
        assertEquals(View.VISIBLE, types.findViewById<View>(R.id.ivSelectBaiye).visibility)
        click(types, R.id.llJuanlian)
        assertEquals(View.GONE, types.findViewById<View>(R.id.ivSelectBaiye).visibility)
        motor.sendFrame(Contact.command_Head_Type_Setting_Frequently, Contact.command_Notify_Content_Failure.toInt())
        pass(200)
        // A failure reply to the settings type shows error_Hint1 and leaves the type screen open.
        assertEquals(string(R.string.error_Hint1), ShadowToast.getTextOfLatestToast())
        assertFalse(types.isFinishing)
        click(types, R.id.tvRight)
        pass(200)
        // Saving sends juanlian, which is type 5 in Contact; the motor and the settings bean both
        // end with that type, and the screen closes.
        assertEquals(5, motor.type)
        assertTrue(types.isFinishing)
        assertEquals(5, bean().deviceType)
    }

    @Test
    fun job10_directionAndJogSwitchesAreSavedOnTheMotor() {
        val settings = settings()
        click(settings, R.id.rlDirectionSetting)
        val direction = follow(SettingDirectionSwitchActivity::class.java)
        direction.findViewById<Switch>(R.id.mSw).performClick()
        click(direction, R.id.tvRight)
        pass(200)
        assertTrue(direction.isFinishing)
        closeFinished()
        click(settings, R.id.rlTouchSetting)
        val jog = follow(SettingOperationSwitchActivity::class.java)
        jog.findViewById<Switch>(R.id.switchOperation).performClick()
        click(jog, R.id.tvRight)
        pass(200)
        assertTrue(jog.isFinishing)
        // After both saves, the motor reads direction 1 and jog 1.
        assertEquals(1 to 1, motor.direction to motor.jog)
    }

    @Test
    fun job11_topLimitIsSetInLimitModeAndBackLeavesIt() {
        val settings = settings(limits = false)
        click(settings, R.id.rlTopSetting)
        val top = follow(SettingLimitActivity::class.java)
        // Opening the limit screen puts the motor into limit mode, where a jog again sends close
        // and then stop.
        assertTrue(motor.inLimitMode)
        press(top, R.id.ivClose, release = true)
        assertEquals(listOf(listOf(0x02), listOf(0x03)), sent(0x0A))
        click(top, R.id.tvRight)
        pass(200)
        // The motor, the screen and the settings bean all record the top limit as set.
        assertTrue(motor.topLimitSet)
        assertTrue(top.isFinishing)
        assertTrue(bean().topLimitIsOk)
        closeFinished()
        click(settings, R.id.rlBottomSetting)
        val bottom = follow(SettingLimitActivity::class.java)
        assertTrue(motor.inLimitMode)
        click(bottom, R.id.rlLeftButton)
        pass(200)
        // The left button leaves limit mode without saving, so the bottom row shows set_not.
        assertFalse(motor.inLimitMode)
        assertFalse(motor.bottomLimitSet)
        closeFinished()
        assertEquals(string(R.string.set_not), rowState(settings, R.id.rlBottomSetting))
    }

    @Test
    fun job12_speedScreenRecomputesMoveTimeAndSavesTheSpeed() {
        val settings = settings()
        click(settings, R.id.rlSpeedSetting)
        val speed = follow(SettingSpeedActivity::class.java)
        fun moveTime() = speed.findViewById<View>(R.id.rlMoveTime).findViewById<TextView>(R.id.tvSettingState).text.toString()
        // Move time is computed by MyTimeSetTool from a length of 200, 18.0 and speed 20. One tap
        // of the add button makes the speed 21 and the time is recomputed.
        assertEquals("${MyTimeSetTool.calculationSpeedTime(200, 18.0, 20)}${string(R.string.second)}", moveTime())
        click(speed, R.id.ivSeekbarAdd)
        assertEquals("${MyTimeSetTool.calculationSpeedTime(200, 18.0, 21)}${string(R.string.second)}", moveTime())
        click(speed, R.id.rlDeviceLength)
        answerEditDialog("99999999999")
        // An over-long length is refused, and 200 stays.
        assertEquals("200", speed.findViewById<View>(R.id.rlDeviceLength).findViewById<TextView>(R.id.tvSettingState).text)
        click(speed, R.id.tvRight)
        pass(200)
        // The saved speed reaches the motor, and the screen closes.
        assertEquals(21, motor.speed)
        assertTrue(speed.isFinishing)
    }

    @Test
    fun job13_summerSeasonSwitchedOnIsSavedOnTheMotor() {
        val settings = settings()
        click(settings, R.id.rlSeasonSetting)
        val seasons = follow(SettingSeasonSwitchActivity::class.java)
        // Summer starts switched off.
        assertEquals(string(R.string.isClose), seasons.findViewById<View>(R.id.rlSummer).findViewById<TextView>(R.id.tvItemSetContentRight).text)
        click(seasons, R.id.rlSummer)
        val summer = follow(SettingSeasonSetActivity::class.java)
        summer.findViewById<View>(R.id.rlSeasonAllSiwtch).findViewById<Switch>(R.id.setMainSwitch).performClick()
        click(summer, R.id.tvRight)
        pass(200)
        assertTrue(motor.summer.on)
        assertTrue(summer.isFinishing)
        closeFinished()
        // After the main switch is turned on and saved, the season list shows summer as open.
        assertEquals(string(R.string.isOpen), seasons.findViewById<View>(R.id.rlSummer).findViewById<TextView>(R.id.tvItemSetContentRight).text)
        seasons.finish()
        closeFinished()
        // The settings row shows season_summerOpen once the screens above it are closed.
        assertEquals(string(R.string.season_summerOpen), settings.findViewById<View>(R.id.rlSeasonSetting).findViewById<TextView>(R.id.tvSetState).text)
    }

    @Test
    fun job14_timingAddedOnTheMotorShowsInTheList() {
        val settings = settings()
        click(settings, R.id.rlTimingSetting)
        val timings = follow(SettingTimingListActivity::class.java)
        // The timing list starts empty, so its empty icon is visible.
        assertEquals(View.VISIBLE, timings.findViewById<View>(R.id.llEmptyIcon).visibility)
        click(timings, R.id.tvRight)
        val config = follow(SettingTimingConfigActivity::class.java)
        config.findViewById<NumberPicker>(R.id.wpTimeHour).value = 7
        config.findViewById<NumberPicker>(R.id.wpTimeMinute).value = 30
        click(config, R.id.tvRight)
        pass(200)
        assertEquals(listOf(8, 30), motor.timings.map { listOf(it.hour, it.minute) }.single())
        assertTrue(config.isFinishing)
        closeFinished()
        pass(300)
        // Back on the list, the new timing is the only row and the empty icon hides.
        assertEquals(1, timings.findViewById<RecyclerView>(R.id.rvTiming).adapter!!.itemCount)
        assertEquals(View.GONE, timings.findViewById<View>(R.id.llEmptyIcon).visibility)
        tapRow(timings.findViewById(R.id.rvTiming), 0, long = true)
        // A long press offers a list where item 1 deletes the timing on the motor, and the list
        // empties again.
        pickListItem(1)
        pass(300)
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast())
        assertTrue(motor.timings.isEmpty())
        assertEquals(View.VISIBLE, timings.findViewById<View>(R.id.llEmptyIcon).visibility)
    }

    @Test
    fun job15_startingASelectedSceneMovesItsCurtains() {
        val main = connectedMain()
        SceneDAOFactory.getSceneDAOInstance(app).insert(SceneBean("Evening",
            arrayListOf(SceneOperationBean(BleSaveBean(motor.name, motor.mac, motor.password), 30))))
        click(main, R.id.llSceneControl)
        click(main, R.id.tvStartScene)
        // Starting with no scene selected gives sceneErr1.
        assertEquals(string(R.string.sceneErr1), ShadowToast.getTextOfLatestToast())
        val list = main.findViewById<RecyclerView>(R.id.rvSceneList)
        tapRow(list, 0)
        click(main, R.id.tvStartScene)
        // Once the row is selected, starting sends percent control (0x0B) with content 30, and the
        // motor moves to 30.
        assertEquals(listOf(listOf(30)), sent(0x0B))
        passUntil { motor.position == 30 }
    }

    @Test
    fun job16_newSceneWithARenamedNameAndAPositionedDeviceIsSaved() {
        val main = connectedMain()
        click(main, R.id.llSceneControl)
        click(main, R.id.ivRight)
        val editor = follow(SceneDeviceActivity::class.java)
        click(editor, R.id.llSceneName)
        // The scene is named in a dialog before any device is added.
        answerEditDialog("Morning")
        click(editor, R.id.tvRight)
        val add = follow(SceneAddDeviceListActivity::class.java)
        val devices = add.findViewById<RecyclerView>(R.id.rvSceneAddDevice)
        // The add list offers the saved motor by name.
        assertEquals(listOf(motor.name), texts(devices))
        tapRow(devices, 0)
        val position = follow(SceneDeviceControlActivity::class.java)
        // A 200 px drag on the position screen yields position 40, the value saved with the
        // device.
        drag(position, 0f, 200f)
        click(position, R.id.tvRight)
        // Closes the position screen and the add list, which are finished, so the editor resumes.
        closeFinished()
        closeFinished()
        click(editor, R.id.tvSaveScene)
        val scene = SceneDAOFactory.getSceneDAOInstance(app).findAll().single()
        assertEquals("Morning", scene.name)
        // One scene is saved, holding the motor's MAC and position 40, and the editor closes.
        assertEquals(listOf(motor.mac to 40), scene.sceneOperationBeans.map { it.bleDevice.bleMac to it.deviceMovePosition })
        assertTrue(editor.isFinishing)
    }

    @Test
    fun job17_kutilDialogsLimitTheNameAndConfirmTheDelete() {
        val settings = settings()
        click(settings, R.id.rlDeviceName)
        val edit = answerEditDialog("窗帘控制器卧室客厅东西")
        // Of the 11 characters typed, the name dialog keeps the first 6.
        assertEquals("窗帘控制器卧", edit.text.toString())
        settings.psdDialog.show()
        // The password dialog carries the changePSD title.
        assertEquals(string(R.string.changePSD), settings.psdDialog.findViewById<TextView>(R.id.dialogTitle).text)
        settings.psdDialog.dismiss()
        settings.showSnack(R.string.limitHint)
        pass(100)
        // The snackbar's text can be found in the window's view tree.
        assertTrue(string(R.string.limitHint) in texts(settings.window.decorView))
        click(settings, R.id.rlDeleteDevice)
        (dialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // Confirming the delete removes the saved motor, disconnects it and closes settings.
        pass(200)
        assertTrue(BleDAOFactory.getBleBeanDAOInstance(app).findAll().isEmpty())
        assertFalse(motor.isConnected)
        assertTrue(settings.isFinishing)
    }
}

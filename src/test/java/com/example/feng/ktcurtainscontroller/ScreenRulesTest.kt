package com.example.feng.ktcurtainscontroller

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import com.clj.fastble.data.BleDevice
import com.example.feng.ktcurtainscontroller.bean.BleDeviceBean
import com.example.feng.ktcurtainscontroller.bean.BleSaveBean
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.bean.SceneBean
import com.example.feng.ktcurtainscontroller.bean.SceneOperationBean
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.sqlite.DAO.factory.SceneDAOFactory
import com.example.feng.ktcurtainscontroller.tool.MyBleConfigInspect
import com.example.feng.ktcurtainscontroller.ui.MainActivity
import com.example.feng.ktcurtainscontroller.ui.SplashActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.scene.SceneDeviceActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.scene.SceneDeviceControlActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.timely.TimelyControlActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.weight.fragment.ControlFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The rules the screens rest on: dragging, the limit check, scene saving and the permission path. */
@RunWith(RobolectricTestRunner::class)
class ScreenRulesTest : Rig() {

    /**
     * Casts whatever fragment sits in R.id.fragmentControl, so this only works on screens that
     * host a ControlFragment there.
     */
    private fun progress(activity: android.support.v4.app.FragmentActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.fragmentControl) as ControlFragment).currentProgress

    @Test
    fun draggingTheCurtainIsClampedSentOnReleaseFollowsTheDeviceAxisAndNeedsLimits() {
        connectedMain()
        val control = launch(TimelyControlActivity::class.java, Intent(app, TimelyControlActivity::class.java)
            .putExtra("bleDeviceMac", motor.mac).putExtra("lastActivity", "x"))
        // Each drag starts at the picture's centre. On this screen vertical movement changes the
        // position.
        drag(control, 0f, 200f)
        assertEquals(90, progress(control))
        // A second 200 px downward drag would pass 100, so it is clamped there. The second sent
        // value shows this.
        drag(control, 0f, 200f)
        drag(control, 0f, -1000f)
        assertEquals(0, progress(control))
        // A sideways drag on this screen is expected to send nothing. Four drags produce only
        // three commands.
        drag(control, 300f, 0f)
        // sent keeps only the content bytes of type 0x0B frames, so each release contributes one
        // list with its single position.
        assertEquals(listOf(listOf(90), listOf(100), listOf(0)), sent(0x0B))

        // Changes only the app's copy of the settings. With type 2 the scene screen follows
        // horizontal drags instead of vertical ones.
        bean().deviceType = 2
        val scene = launch(SceneDeviceControlActivity::class.java, Intent(app, SceneDeviceControlActivity::class.java)
            .putExtra("bleDeviceMac", motor.mac).putExtra("devicePercentPosition", 50))
        drag(scene, 0f, 200f)
        // A vertical drag leaves the position at 50, the value passed in the intent.
        assertEquals(50, progress(scene))
        // A drag begun beside the picture moves nothing, and the next one starts from its own point.
        drag(scene, 50f, 0f, fromX = 1000f)
        // A 100 px drag to the left lowers the position to 30. The earlier drag beside the picture
        // contributed nothing.
        drag(scene, -100f, 0f)
        assertEquals(30, progress(scene))

        // Waits for the motor to reach 0, the last position sent to it. It moves 10 steps every
        // 200 ms, well inside passUntil's default 5000 ms.
        passUntil { motor.position == 0 }
        // Gives the move notifications already posted to the looper time to reach the app before
        // the next screen opens.
        pass(300)
        bean().deviceType = 1
        // Resumed twice with limits, then once without them: the picture no longer follows drags.
        val locked = launch(TimelyControlActivity::class.java, Intent(app, TimelyControlActivity::class.java)
            .putExtra("bleDeviceMac", motor.mac).putExtra("lastActivity", "x"))
        screens.last().first.pause().resume()
        // Only the third resume sees this position in the app's copy.
        bean().devicePercentPosition = -1
        screens.last().first.pause().resume()
        drag(locked, 0f, 200f)
        assertEquals(0, progress(locked))
        // Still three commands, so the drag on the locked screen sent nothing.
        assertEquals(3, sent(0x0B).size)
    }

    @Test
    fun withoutLimitsTheControlScreenWarnsAndNoScenePositionIsSaved() {
        // 255 is what the motor reports as its position while either limit is unset, and it fails
        // the check. The default value fails as well, while 0 passes.
        assertFalse(MyBleConfigInspect.limitInspect(BleSetNormalBean(BleDevice(null, 0, "m", "m"), devicePercentPosition = 255)))
        assertFalse(MyBleConfigInspect.limitInspect(BleSetNormalBean(BleDevice(null, 0, "m", "m"))))
        assertTrue(MyBleConfigInspect.limitInspect(BleSetNormalBean(BleDevice(null, 0, "m", "m"), devicePercentPosition = 0)))

        // Clears both limits on the motor, so the settings it reports carry 0xFF as the position.
        connectedMain(limits = false)
        val control = launch(TimelyControlActivity::class.java, Intent(app, TimelyControlActivity::class.java)
            .putExtra("bleDeviceMac", motor.mac).putExtra("lastActivity", "x"))
        assertEquals(app.getString(R.string.limitPositionErr), ShadowToast.getTextOfLatestToast())
        // The warning is toasted on opening, and the picture stays at 0.
        assertEquals(0, progress(control))

        val scene = launch(SceneDeviceControlActivity::class.java, Intent(app, SceneDeviceControlActivity::class.java)
            .putExtra("bleDeviceMac", motor.mac).putExtra("devicePercentPosition", 50))
        click(scene, R.id.tvRight)
        assertEquals(app.getString(R.string.sceneErr_limit), ShadowToast.getTextOfLatestToast())
        // The screen stays open after the limit toast, so no scene position is saved.
        assertFalse(scene.isFinishing)
    }

    @Test
    fun aSceneIsSavedOnlyWithANameAndADeviceAndEditedByItsOldName() {
        // Every editor gets the lastActivity extra. The block then adds the mode and, when
        // editing, the scene.
        fun editor(intent: Intent.() -> Unit) = launch(SceneDeviceActivity::class.java,
            Intent(app, SceneDeviceActivity::class.java).putExtra("lastActivity", "x").apply(intent))
        val dao = SceneDAOFactory.getSceneDAOInstance(app)
        val new = editor { putExtra("activityMode", 9) }
        click(new, R.id.tvSaveScene)
        assertEquals(app.getString(R.string.scene_error1), ShadowToast.getTextOfLatestToast())
        click(new, R.id.llSceneName)
        // A name of only spaces is still rejected with the same error as no name at all.
        answerEditDialog("   ")
        click(new, R.id.tvSaveScene)
        assertEquals(app.getString(R.string.scene_error1), ShadowToast.getTextOfLatestToast())
        click(new, R.id.llSceneName)
        answerEditDialog("Kitchen")
        click(new, R.id.tvSaveScene)
        assertEquals(app.getString(R.string.scene_error2), ShadowToast.getTextOfLatestToast())
        // Saving with a name but no device fails with the second error, and nothing reaches the
        // table.
        assertTrue(dao.findAll().isEmpty())

        val a = SceneOperationBean(BleSaveBean("A", "AA", 1), 30)
        val b = SceneOperationBean(BleSaveBean("B", "BB", 2), 70)
        dao.insert(SceneBean("Old", arrayListOf(a, b)))
        val edit = editor { putExtra("activityMode", 8).putExtra("sceneData", dao.findAll().single()) }
        tapRow(edit.findViewById<RecyclerView>(R.id.rvSceneDevice), 0, long = true)
        // Entry 0 of the list opened by the long press removes device A. Only b remains in the
        // saved scene.
        pickListItem(0)
        click(edit, R.id.llSceneName)
        answerEditDialog("New")
        click(edit, R.id.tvSaveScene)
        // The single row now holds the new name, so the edit replaced the scene found by its old
        // name rather than adding a second one.
        assertEquals(listOf(SceneBean("New", arrayListOf(b))), dao.findAll())
        assertTrue(edit.isFinishing)
    }

    /** The system's answer to the permission request, delivered as the system delivers it. */
    private fun answer(activity: android.app.Activity, names: Array<String>, result: Int) {
        // Passes one result per requested name, all set to the same value.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 333, android.app.Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
        pass(100)
    }

    @Test
    fun splashAsksForItsOwnPermissionsToastsTheAnswerAndSendsGpsOffToSettings() {
        val own = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)
        shadowOf(app).denyPermissions(*own)
        val splash = launch(SplashActivity::class.java)
        // 2100 ms carries the splash past its 2 s wait, after which it asks for the permissions.
        pass(2100)
        // Exactly the three denied permissions are requested, in this order.
        assertEquals(own.toList(), shadowOf(splash).lastRequestedPermission.requestedPermissions.toList())
        answer(splash, own, PackageManager.PERMISSION_DENIED)
        assertEquals(app.getString(R.string.permissionFailure), ShadowToast.getTextOfLatestToast())
        assertFalse(MainActivity::class.java.name in started())
        // Grants them on the shadow as well, so any check the app makes agrees with the answer
        // that follows.
        shadowOf(app).grantPermissions(*own)
        answer(splash, own, PackageManager.PERMISSION_GRANTED)
        assertEquals(app.getString(R.string.permissionSucesse), ShadowToast.getTextOfLatestToast())
        // started drains the queue, so only the start made after the grant is listed.
        assertEquals(listOf(MainActivity::class.java.name), started())
        assertTrue(splash.isFinishing)

        gps(false)
        val noGps = launch(SplashActivity::class.java)
        pass(2100)
        assertEquals(app.getString(R.string.permission_GPS), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(Settings.ACTION_LOCATION_SOURCE_SETTINGS), started())
        // With GPS off the splash opens the location settings and stays open instead of finishing.
        assertFalse(noGps.isFinishing)
    }
}

// The host: runs the app under Robolectric (the Android host on these machines) with one stand-in
// curtain motor. It plays the system's part only: permissions, Bluetooth and GPS on, starting the
// activities and services the app asks for, and the passing time. Each screen it reaches is printed
// and saved as a PNG under target/screens/.
//   mvn -B -q test-compile exec:exec@start
package standin

import android.app.Activity
import android.app.Application
import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.ui.MainActivity
import com.example.feng.ktcurtainscontroller.ui.SplashActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.timely.TimelyScanActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/** The phone's side: BLE present, every permission the app declares granted, Bluetooth on, GPS on. */
fun preparePhone(app: Application) {
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
    shadowOf(app).grantPermissions(*(requested ?: emptyArray()))
    shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).apply {
        setLocationEnabled(true)
        setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val shots = File("target/screens")
    private var screens = 0
    private val open = ArrayList<ActivityController<out Activity>>()
    private val services = HashMap<Class<out Service>, ServiceController<out Service>>()
    private var startIds = 0

    @Test
    fun run() {
        preparePhone(app)
        val motor = CurtainMotor().install(app)

        show(launch(Robolectric.buildActivity(SplashActivity::class.java)))
        pass(2500)                                   // the splash's 2 s
        val main = follow()
        check(main is MainActivity) { "expected the main screen, got $main" }
        pass(1000)
        show(main)

        main.findViewById<View>(R.id.ivRight).performClick()       // "+"
        val scan = follow()
        check(scan is TimelyScanActivity) { "expected the scan screen, got $scan" }
        pass(2500)                                   // the motor advertises once a second
        val texts = show(scan)
        check(motor.name in texts) { "the scan screen does not show ${motor.name}" }
        println("OK: ${motor.name} (${motor.mac}) found on the scan screen")
    }

    /** Lets [ms] of time pass on the main looper, starting the services asked for on the way. */
    private fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            val slice = minOf(left, 100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
            left -= slice
            startServices()
        }
    }

    /** As the system does: one instance per service, created on the first start. */
    @Suppress("UNCHECKED_CAST")
    private fun startServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val type = Class.forName(intent.component!!.className) as Class<out Service>
            val service = services.getOrPut(type) { Robolectric.buildService(type, intent).create() }
            service.withIntent(intent).startCommand(0, ++startIds)
        }
    }

    /** Starts the activity the app asked for last (earlier ones too), the one in front stops. */
    private fun follow(): Activity {
        var top: Activity? = null
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            top = launch(Robolectric.buildActivity(type, intent))
        }
        return checkNotNull(top) { "the app started no activity" }
    }

    private fun launch(controller: ActivityController<out Activity>): Activity {
        open.lastOrNull()?.let { previous ->
            previous.pause().stop()
            if (previous.get().isFinishing) previous.destroy().also { open.remove(previous) }
        }
        open += controller
        controller.setup()
        pass(100)
        return controller.get()
    }

    /** Prints the screen (class, title, visible texts) and saves its picture; returns the texts. */
    private fun show(activity: Activity): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val texts = ArrayList<String>().also { collect(root, it) }
        val file = File(shots, "%02d-%s.png".format(++screens, activity.javaClass.simpleName))
        if (root.width > 0 && root.height > 0) {
            shots.mkdirs()
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== Screen $screens: ${activity.javaClass.name}")
        println("   title: ${activity.title}")
        println("   texts: ${texts.joinToString(" | ")}")
        println("   picture: ${if (file.exists()) file.path else "none (no size)"}")
        return texts
    }

    private fun collect(view: View, into: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) into += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), into)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppHost::class.java)
            result.failures.forEach { println("FAILED: ${it.message}\n${it.trace}") }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

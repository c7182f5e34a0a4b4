/*
 * Shows a splash image matched to the device language, then opens MainActivity once
 * PermissionTool.permissionBLE accepts permissionArray. Three paths run that same check: the
 * delayed runnable, the permission-request result and any activity result. Whichever path passes
 * first starts MainActivity and finishes the splash. onDestroy clears pending callbacks so a
 * delayed check cannot run after the splash has gone.
 */
package com.example.feng.ktcurtainscontroller.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import android.widget.Toast

import com.evnovio.kutil.PermissionTool
import com.example.feng.ktcurtainscontroller.R

import org.jetbrains.anko.startActivity

class SplashActivity : AppCompatActivity() {
    /**
     * A no-argument Handler posts to the looper of the thread that creates it, here the main
     * thread in onCreate.
     */
    val handler: Handler by lazy { Handler() }
    /**
     * Coarse location, fine location and phone-state permissions, passed to PermissionTool on
     * every check.
     */
    val permissionArray = arrayOf("android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.READ_PHONE_STATE"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Language code of the default locale; languages other than "en" and "zh" keep the image
        // set in the layout.
        val language = java.util.Locale.getDefault().language
        when (language) {
            "en" -> {
                val ivSplash = findViewById<ImageView>(R.id.ivSplash)
                ivSplash.setImageResource(R.mipmap.back_splash_en)
            }
            "zh" -> {
                val ivSplash = findViewById<ImageView>(R.id.ivSplash)
                ivSplash.setImageResource(R.mipmap.back_splash_zh)
            }
        }
        // After a 2000 ms delay, the app moves on only if the permission check passes. Otherwise
        // one of the callbacks below must repeat the check. onDestroy drops the delay.
        handler.postDelayed({
            if (PermissionTool.permissionBLE(this, permissionArray)) {
                this@SplashActivity.startActivity<MainActivity>()
                this@SplashActivity.finish()                    //关闭本页面
            }
        }, 2000)
    }

    /**
     * The success and failure callbacks differ only in the toast text; both re-run the same check,
     * so moving on depends on that check, not on which callback ran.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionTool.permissionRequest(requestCode, permissions, grantResults, {
            //request succes , do what
            val message = getString(R.string.permissionSucesse)
            val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
            toast.show()
            toast.show()
            if (PermissionTool.permissionBLE(this, permissionArray)) {
                this@SplashActivity.startActivity<MainActivity>()
                this@SplashActivity.finish()
            }
        }, {
            //request failure , do what
            val message = getString(R.string.permissionFailure)
            val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
            toast.show()
            toast.show()
            if (PermissionTool.permissionBLE(this, permissionArray)) {
                this@SplashActivity.startActivity<MainActivity>()
                this@SplashActivity.finish()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs on any returning result, whatever requestCode or resultCode, and advances only if
        // the check now passes.
        if (PermissionTool.permissionBLE(this, permissionArray)) {
            this@SplashActivity.startActivity<MainActivity>()
            this@SplashActivity.finish()
        }
    }

    override fun onDestroy() {
        // A splash left within the two seconds opens nothing later.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}

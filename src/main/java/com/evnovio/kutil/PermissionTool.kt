/*
 * Checks runtime permissions and that GPS is enabled. permissionBLE stores the requested list and
 * passes at once below Android M. When GPS is off it opens location settings; otherwise it
 * requests the whole list if any entry is denied. The activity's permission-result callback should
 * forward to permissionRequest, which runs the success or failure lambda. The stored list and the
 * denial counter live in the companion, so every caller shares them.
 */
package com.evnovio.kutil

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.widget.Toast
import org.jetbrains.anko.locationManager
import org.jetbrains.anko.startActivity

class PermissionTool {
    companion object {
        /**
         * Sent by permissionBLE and matched by permissionRequest, so both sides must use this same
         * value.
         */
        private var REQUEST_CODE_ACCESS_COARSE_LOCATION = 333
        var permissionArray = arrayOf<String>()

        //確認GPS是否開啟
        private fun showGPSContacts(context: Activity): Boolean {
            val manager = context.applicationContext.locationManager
            return if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                true
            } else {
                Toast.makeText(context, context.getString(R.string.permission_GPS), Toast.LENGTH_SHORT)
                    .apply { show() }
                    .show()
                val intent = Intent()
                intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                ActivityCompat.startActivityForResult(context, intent, 1, null)
                false
            }
        }

        /**
         * Counts consecutive denied checks across calls; reset when all permissions pass or a
         * granted result arrives.
         */
        var notPermission = 0

        fun permissionBLE(activity: Activity, mPermissionList: Array<String>): Boolean {
            permissionArray = mPermissionList
            //確認裝置Android版本是否支持android pression的權限
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                return true
            if (!showGPSContacts(activity))
                return false

            // Stops at the first denied entry, but the request below asks for the entire array
            // again.
            for (permission in permissionArray.indices) {
                //若有不允許的權限則重新提出要求
                if (ContextCompat.checkSelfPermission(
                        activity,
                        permissionArray[permission]
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(activity, permissionArray, REQUEST_CODE_ACCESS_COARSE_LOCATION)
                    //防止永遠提出要求卻永遠沒允許
                    notPermission++
                    if (notPermission > 9) {
                        Toast.makeText(activity, activity.getString(R.string.permissionHint), Toast.LENGTH_SHORT).show()
                        activity.finish()
                    }
                    return false
                }
            }
            notPermission = 0

            return true
        }

        fun permissionRequest(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray,
            successInvoker:() -> Unit,
            failureInvoker:() -> Unit
        ) {
            when (requestCode) {
                REQUEST_CODE_ACCESS_COARSE_LOCATION -> {
                    //允許權限
                    if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        notPermission = 0
                        successInvoker()
                    } else {
                        failureInvoker()
                    }
                }
                else -> {
                }
            }
        }

        private inline fun <reified T : Activity> Activity.getPermissionOrGotoMainActivity(vararg params: Pair<String, Any?>) {
            // Starts T with params and finishes this activity only when the stored list passes
            // permissionBLE.
            permissionBLE(this, permissionArray).also { if (it) startActivity<T>(*params).also { this.finish() } }
        }
    }
}

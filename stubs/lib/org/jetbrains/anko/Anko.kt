// Stand-in for the Anko library (not served by any registry): the Context, Activity and TextView
// helpers the app uses.
package org.jetbrains.anko

import android.app.Activity
import android.app.Service
import android.content.Context
import android.location.LocationManager
import android.widget.TextView
import android.widget.Toast
import org.jetbrains.anko.internals.AnkoInternals

/** Starts T with params as extras (String, CharSequence, Int, Byte, Boolean, Long, Parcelable, Serializable). */
inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(this, T::class.java, params)

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivityForResult(this, T::class.java, requestCode, params)

inline fun <reified T : Service> Context.startService(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartService(this, T::class.java, params)

/** Shows a short toast and returns it. */
fun Context.toast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

val Context.locationManager: LocationManager
    get() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

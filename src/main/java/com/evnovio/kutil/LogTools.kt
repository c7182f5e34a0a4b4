package com.evnovio.kutil

import android.util.Log

/**
 * 输出日志: writes msg (its toString, or "null") to android.util.Log at info level under tag.
 */
fun log(msg: Any?, tag: String) {
    Log.i(tag, msg.toString())
}

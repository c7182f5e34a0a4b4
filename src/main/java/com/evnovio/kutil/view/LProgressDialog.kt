package com.evnovio.kutil.view

import android.app.ProgressDialog
import android.content.Context

/**
 * 加载中对话框: an indeterminate spinner that calls onCancel when the user cancels it (back key,
 * or a touch outside when cancelable). dismiss() does not call it.
 */
class LProgressDialog(context: Context, private val onCancel: () -> Unit) : ProgressDialog(context) {
    init {
        setProgressStyle(STYLE_SPINNER)
        isIndeterminate = true
        setOnCancelListener { onCancel() }
    }
}

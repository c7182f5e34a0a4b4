package com.evnovio.kutil

import android.app.Activity
import android.support.annotation.StringRes
import android.support.design.widget.Snackbar
import android.view.View
import android.view.ViewGroup

/**
 * 跳出snackBar
 *
 * @param textRes snack中要show的字串
 * @param duration 顯示時間
 * @param actionTextRes 按鈕上的文字
 * @param action 事件
 */
fun Activity.showSnack(@StringRes textRes: Int, duration: Int = Snackbar.LENGTH_SHORT, @StringRes actionTextRes: Int = 0, action: ((Snackbar) -> Unit)? = null) =
        showSnack(getString(textRes), duration, actionTextRes, action)

/**
 * 跳出snackBar
 *
 * @param text snack中要show的字串
 * @param duration 顯示時間
 * @param actionTextRes 按鈕上的文字
 * @param action 事件
 */
fun Activity.showSnack(text: CharSequence, duration: Int = Snackbar.LENGTH_SHORT, @StringRes actionTextRes: Int = 0, action: ((Snackbar) -> Unit)? = null) {
    // Returns silently when the content view is missing or not a ViewGroup.
    val view = findViewById<View>(android.R.id.content) as? ViewGroup ?: return
    if (view.childCount <= 0) return
    // The snackbar is anchored to the first child of the content view.
    val firstChild = view.getChildAt(0)
    Snackbar.make(firstChild, text, duration).apply {
        // The action button appears only when both an action and non-zero text resource are given.
        if (action != null && actionTextRes != 0) {
            setAction(actionTextRes) { action(this) }
        }
    }.show()
}

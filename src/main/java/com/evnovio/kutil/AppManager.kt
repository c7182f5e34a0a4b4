package com.evnovio.kutil

import android.app.Activity
import java.util.Stack

/**
 * 应用中打开的Activity栈: activities add themselves when created and are removed when destroyed,
 * so the top of the stack is the one the user sees.
 */
class AppManager private constructor() {

    private val activityStack = Stack<Activity>()

    companion object {
        private val instance: AppManager by lazy { AppManager() }

        fun getAppManager(): AppManager = instance
    }

    /**
     * 添加Activity到栈顶
     */
    fun addActivity(activity: Activity) {
        activityStack.add(activity)
    }

    /**
     * 当前Activity(最后添加的); throws NoSuchElementException while no activity is registered.
     */
    fun currentActivity(): Activity = activityStack.lastElement()

    /**
     * 结束当前Activity(最后添加的); does nothing when the stack is empty.
     */
    fun finishActivity() {
        if (activityStack.isNotEmpty()) {
            finishActivity(activityStack.lastElement())
        }
    }

    /**
     * 移除并结束指定的Activity; one that is already finishing is only removed.
     */
    fun finishActivity(activity: Activity) {
        activityStack.remove(activity)
        if (!activity.isFinishing) {
            activity.finish()
        }
    }

    /**
     * 结束所有Activity并清空栈
     */
    fun finishAllActivity() {
        // A copy is walked, so the stack can be cleared safely afterwards.
        ArrayList(activityStack).forEach {
            if (!it.isFinishing) {
                it.finish()
            }
        }
        activityStack.clear()
    }
}

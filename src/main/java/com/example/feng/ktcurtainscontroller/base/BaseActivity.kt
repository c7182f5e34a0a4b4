/*
 * Base activity that sets the layout from getSetLayoutId before anything else, adds itself to
 * AppManager on create and removes itself through AppManager.finishActivity on destroy. After
 * setup it calls its hooks in a fixed order: sonActivityOnCreate, init, initData, initToolbar,
 * initView. Resume and destroy call the framework method first, then forward to the subclass
 * hooks.
 */
package com.example.feng.ktcurtainscontroller.base

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.evnovio.kutil.AppManager
import com.evnovio.kutil.log

abstract class BaseActivity : AppCompatActivity() {
    abstract fun getSetLayoutId(): Int
    val activity_Tag: String by lazy { javaClass.simpleName }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content view is in place before any hook runs, so every hook may look up views.
        setContentView(getSetLayoutId())
        AppManager.getAppManager().addActivity(this)

        log(this, activity_Tag)
        sonActivityOnCreate()
        init()
        initData()
        initToolbar()
        initView()
    }

    protected open fun sonActivityOnCreate() {}

    protected open fun init() {}

    protected fun initData() {
    }

    protected open fun initToolbar() {
    }

    protected open fun initView() {
    }

    override fun onResume() {
        super.onResume()
        sonActivityOnResume()
    }

    protected open fun sonActivityOnResume() {}

    override fun onDestroy() {
        super.onDestroy()
        sonActivityOnDestroy()
        // sonActivityOnDestroy runs before onActivityDestroy, and both run before the activity is
        // handed to AppManager.
        onActivityDestroy()
        AppManager.getAppManager().finishActivity(this)
    }

    protected open fun onActivityDestroy() {}

    protected open fun sonActivityOnDestroy() {}

}

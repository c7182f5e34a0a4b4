/*
 * Supplies the main pager with its fragments and its two fixed tab titles, one per page, taken
 * from the title array.
 */
package com.example.feng.ktcurtainscontroller.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class MainFragmentPagerAdapter(fm: FragmentManager?, var fragmentList: List<Fragment>):FragmentPagerAdapter (fm){
    val mainTabTitle =arrayOf("场景控制","本地控制")
    override fun getItem(position: Int): Fragment = fragmentList[position]

    /**
     * The page count comes from the two titles, not from fragmentList, so the list needs at least
     * two fragments and any extra are never shown.
     */
    override fun getCount(): Int = mainTabTitle.size

    override fun getPageTitle(position: Int): CharSequence? {
        return mainTabTitle[position]
    }
}

/*
 * Inflates the toolbar layout, shows the host activity's title in it, and finishes that activity
 * when the left button is tapped.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.weight.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.example.feng.ktcurtainscontroller.R

class MyToolbarFragment : Fragment() {

    /**
     * Resolved on first access, which happens in onCreateView; a null result stays cached.
     */
    val thisActivity: FragmentActivity? by lazy { activity }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.toolbar, container, false)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        // The title is copied once, so later title changes don't appear here.
        tvTitle.text = thisActivity?.title

        val rlLeftButton = view.findViewById<RelativeLayout>(R.id.rlLeftButton)
        rlLeftButton.setOnClickListener {
            // The current activity is read at click time, not the cached one, so a detached
            // fragment does nothing.
            if (activity != null){
                activity!!.finish()
            }
        }
        return view
    }
}

/*
 * Tests whether a screen-coordinate point lies within a view's on-screen bounds, edges included.
 */
package com.evnovio.kutil.view

import android.view.View

class ViewTools {

    companion object{
        fun isTouchPointInView(view: View?, touchX: Float, touchY: Float): Boolean {
            if (view == null) {
                return false
            } else {
                val location = IntArray(2)
                view.getLocationOnScreen(location)
                val left = location[0]
                val top = location[1]
                // Example: a view at screen position (100, 200) measured 50×40 accepts x from 100
                // to 150 and y from 200 to 240. A null view returns false.
                val right = left + view.measuredWidth
                val bottom = top + view.measuredHeight
                return touchY >= top.toFloat() && touchY <= bottom.toFloat() && touchX >= left.toFloat() && touchX <= right.toFloat()
            }
        }
    }
}

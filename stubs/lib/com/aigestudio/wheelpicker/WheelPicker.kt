// Stand-in for the WheelPicker library (not served by any registry): a NumberPicker showing a list of
// items, selected by position.
package com.aigestudio.wheelpicker

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker

/**
 * Shows each item's toString(). Positions run from 0 to data.size - 1 and wrap around.
 */
open class WheelPicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : NumberPicker(context, attrs) {

    init {
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
    }

    /** Replacing the items keeps the selected position where it still exists. */
    var data: List<*> = emptyList<Any>()
        set(value) {
            field = value
            // displayedValues must never be shorter than the range, so it is dropped while the
            // range changes.
            displayedValues = null
            minValue = 0
            maxValue = maxOf(value.size - 1, 0)
            displayedValues = if (value.isEmpty()) null else value.map { it.toString() }.toTypedArray()
        }

    @JvmName("setDataList")
    fun setData(data: List<*>) {
        this.data = data
    }

    /** A position outside the items is ignored. */
    fun setSelectedItemPosition(position: Int) {
        if (position in data.indices) value = position
    }

    val currentItemPosition: Int
        get() = value
}

// Stand-in for the BubbleSeekBar library (not served by any registry): a SeekBar that reports through
// OnProgressChangedListener and draws custom section labels under the bar.
package com.xw.repo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.SparseArray
import android.util.TypedValue
import android.widget.SeekBar

/**
 * Range 0..max, max taken from android:max in XML. The bar has max sections, one per step, so the
 * label for section i sits under progress i.
 */
open class BubbleSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.seekBarStyle
) : SeekBar(context, attrs, defStyleAttr) {

    interface OnProgressChangedListener {
        fun onProgressChanged(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean)

        /** When the user lifts the finger. */
        fun getProgressOnActionUp(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float)

        /** Once a change is over: after the finger is lifted, or right after a change from code. */
        fun getProgressOnFinally(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean)
    }

    interface CustomSectionTextArray {
        fun onCustomize(sectionCount: Int, array: SparseArray<String>): SparseArray<String>
    }

    private var listener: OnProgressChangedListener? = null
    private var sectionTexts = SparseArray<String>()
    private var roomForLabels = false
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics)
        textAlign = Paint.Align.CENTER
        color = 0xff757575.toInt()
    }

    init {
        super.setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                listener?.onProgressChanged(this@BubbleSeekBar, progress, progress.toFloat(), fromUser)
                if (!fromUser) listener?.getProgressOnFinally(this@BubbleSeekBar, progress, progress.toFloat(), false)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                listener?.getProgressOnActionUp(this@BubbleSeekBar, progress, progress.toFloat())
                listener?.getProgressOnFinally(this@BubbleSeekBar, progress, progress.toFloat(), true)
            }
        })
    }

    fun setOnProgressChangedListener(listener: OnProgressChangedListener?) {
        this.listener = listener
    }

    /** Asks for the labels once, with max as the section count; the first call also makes room under the bar. */
    fun setCustomSectionTextArray(customSectionTextArray: CustomSectionTextArray) {
        if (!roomForLabels) {
            roomForLabels = true
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + textPaint.fontSpacing.toInt())
        }
        sectionTexts = customSectionTextArray.onCustomize(max, SparseArray())
        requestLayout()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (max <= 0) return
        val trackWidth = width - paddingLeft - paddingRight
        val baseline = height - textPaint.descent()
        for (i in 0 until sectionTexts.size()) {
            val text = sectionTexts.valueAt(i) ?: continue
            // Centred under its position, but kept inside the view at both ends.
            val half = textPaint.measureText(text) / 2
            val x = paddingLeft + trackWidth * sectionTexts.keyAt(i) / max.toFloat()
            canvas.drawText(text, maxOf(half, minOf(x, width - half)), baseline, textPaint)
        }
    }
}

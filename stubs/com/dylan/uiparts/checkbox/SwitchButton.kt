// Replacement for the author's helper library com.dylan.uiparts: the on/off switch of the app's settings, drawn in code.
package com.dylan.uiparts.checkbox

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.CompoundButton

/** A click toggles it before the click listener runs, as with any CompoundButton. */
class SwitchButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : CompoundButton(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val track = RectF()

    init {
        isClickable = true
    }

    override fun setChecked(checked: Boolean) {
        super.setChecked(checked)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val inset = height * 0.1f
        track.set(inset, inset, width - inset, height - inset)
        val radius = track.height() / 2
        paint.color = if (isChecked) 0xFF4CAF50.toInt() else 0xFFBDBDBD.toInt()
        canvas.drawRoundRect(track, radius, radius, paint)
        paint.color = Color.WHITE
        val cx = if (isChecked) track.right - radius else track.left + radius
        canvas.drawCircle(cx, track.centerY(), radius - inset, paint)
    }
}

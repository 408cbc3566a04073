// Replacement for the author's helper library com.dylan.uiparts: the coloured gaps between the items of a list or grid.
package com.dylan.uiparts.recyclerview

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Leaves a gap of the size on the right and at the bottom of each item and fills it with the colour. */
class RecyclerViewDivider : RecyclerView.ItemDecoration() {
    private val paint = Paint()
    private var size = 1

    fun setColor(color: Int): RecyclerViewDivider {
        paint.color = color
        return this
    }

    fun setSize(px: Int): RecyclerViewDivider {
        size = px
        return this
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, size, size)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val left = child.left.toFloat()
            val top = child.top.toFloat()
            val right = child.right.toFloat()
            val bottom = child.bottom.toFloat()
            c.drawRect(right, top, right + size, bottom + size, paint)
            c.drawRect(left, bottom, right, bottom + size, paint)
        }
    }
}

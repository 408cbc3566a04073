// Replacement for the author's helper library com.dylan.uiparts: a text field with a clear button at its end while it is focused and not empty.
package com.dylan.uiparts.edittext

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.EditText

class CleanableEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : EditText(context, attrs) {
    // A plain grey dot stands for the clear icon.
    private val clearIcon: Drawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(0xFF9E9E9E.toInt())
        val size = (16 * resources.displayMetrics.density).toInt()
        setBounds(0, 0, size, size)
    }

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { showClearIcon() }
        })
        showClearIcon()
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        showClearIcon()
    }

    private fun showClearIcon() {
        val d = compoundDrawables
        val icon = if (isFocused && length() > 0) clearIcon else null
        if (d[2] !== icon) setCompoundDrawables(d[0], d[1], icon, d[3])
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && compoundDrawables[2] === clearIcon
                && event.x >= width - totalPaddingRight) {
            setText("")
            return true
        }
        return super.onTouchEvent(event)
    }
}

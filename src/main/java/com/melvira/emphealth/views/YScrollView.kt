/*
 * A ScrollView that drops vertical drags once the finger has moved too far sideways. The x from
 * ACTION_DOWN is kept, and every ACTION_MOVE is checked against it. A move 40 px or more away
 * horizontally returns false and never reaches ScrollView's scrolling.
 */
package com.melvira.emphealth.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

class YScrollView : ScrollView {
    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
    }

    var touchX: Float = 0F
    var touchY: Float = 0F
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                // touchX is updated only on down, up and cancel, so each move is measured from
                // where the gesture began.
                touchX = ev.x
                touchY = ev.y
                super.onTouchEvent(ev)
            }
            MotionEvent.ACTION_MOVE -> {
                // 水平方向移动过大时不处理该事件
                if (Math.abs(touchX - ev.x) < 40) {
                    super.onTouchEvent(ev)
                } else {
                    false
                }
            }
            MotionEvent.ACTION_UP -> {
                touchX = ev.x
                touchY = ev.y
                super.onTouchEvent(ev)
            }
            MotionEvent.ACTION_CANCEL -> {
                touchX = ev.x
                touchY = ev.y
                super.onTouchEvent(ev)
            }
            else -> super.onTouchEvent(ev)
        }
    }
}

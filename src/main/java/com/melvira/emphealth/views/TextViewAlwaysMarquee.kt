/*
 * A single-line marquee TextView that also slides horizontally forever through a
 * TranslateAnimation. It runs both effects without needing focus.
 */
package com.melvira.emphealth.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import com.melvira.emphealth.util.ScreenUtil

class TextViewAlwaysMarquee : TextViewMarquee {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(
        context, attributeSet) {
        init()
    }

    private fun init() {
        ellipsize = TextUtils.TruncateAt.MARQUEE
        marqueeRepeatLimit = -1
        setSingleLine()
        // Example: screen 1080 and text 280 px. The animation runs from x offset 400 + 280 + 300 =
        // 980 to -400 - 280 + 200 = -480. It takes 20 s per pass and restarts each time.
        val animation = TranslateAnimation(
            (ScreenUtil.screenWidth - paint.measureText(text as String)) / 2 + paint.measureText(
                text as String
            ) + 300,
            -(ScreenUtil.screenWidth - paint.measureText(text as String)) / 2 - paint.measureText(
                text as String
            ) + 200,
            0f,
            0f
        )
        animation.duration = 20000
        animation.repeatMode = Animation.RESTART
        animation.repeatCount = Animation.INFINITE
        this.animation = animation
    }

    /**
     * Reporting focus at all times lets the MARQUEE ellipsize scroll, because TextView only
     * scrolls it for a focused or selected view.
     */
    override fun isFocused(): Boolean {
        return true
    }
}

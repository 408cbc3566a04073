// Replacement for the author's helper library com.dylan.uiparts: an animation that moves one layout margin of a view, as the app's segment selector uses it.
package com.dylan.uiparts.annimation

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

class MarginAnimation(private val view: View?, private val margin: Margin, private val toPx: Int) : Animation() {
    enum class Margin { Left, Top, Right, Bottom }

    private var fromPx = 0

    override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
        super.initialize(width, height, parentWidth, parentHeight)
        val lp = view?.layoutParams as? ViewGroup.MarginLayoutParams
        fromPx = when (margin) {
            Margin.Left -> lp?.leftMargin
            Margin.Top -> lp?.topMargin
            Margin.Right -> lp?.rightMargin
            Margin.Bottom -> lp?.bottomMargin
        } ?: 0
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        val lp = view?.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val value = fromPx + ((toPx - fromPx) * interpolatedTime).toInt()
        when (margin) {
            Margin.Left -> lp.leftMargin = value
            Margin.Top -> lp.topMargin = value
            Margin.Right -> lp.rightMargin = value
            Margin.Bottom -> lp.bottomMargin = value
        }
        view?.layoutParams = lp
    }
}

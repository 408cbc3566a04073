// Replacement for the author's helper library com.dylan.common: the chained view animations (fade, scale, rotate, margin) that the app's screens start.
package com.dylan.common.sketch

import android.view.View
import android.view.animation.Animation
import android.view.animation.Interpolator

object Animations {
    /** Every setter returns the builder, so calls chain in any order before [start]. A null view is left alone. */
    open class Builder(private val view: View?, private val animation: Animation) {
        fun duration(ms: Long): Builder { animation.duration = ms; return this }
        fun fillAfter(fill: Boolean): Builder { animation.fillAfter = fill; return this }
        fun repeatCount(count: Int): Builder { animation.repeatCount = count; return this }
        fun repeatMode(mode: Int): Builder { animation.repeatMode = mode; return this }
        fun interpolator(interpolator: Interpolator): Builder { animation.interpolator = interpolator; return this }

        /** [onEnd] runs when the animation ends. */
        fun animationListener(onEnd: () -> Unit): Builder {
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(a: Animation?) {}
                override fun onAnimationRepeat(a: Animation?) {}
                override fun onAnimationEnd(a: Animation?) { onEnd() }
            })
            return this
        }

        fun start(): Builder {
            view?.startAnimation(animation)
            return this
        }
    }

    /** Fades [view] from fully opaque to [toAlpha]. */
    class AlphaAnimation(view: View?, toAlpha: Float) :
            Builder(view, android.view.animation.AlphaAnimation(1f, toAlpha))

    /** The pivots are fractions of the view's size: 0.5f, 0.5f is its centre. */
    class ScaleAnimation(view: View?, fromX: Float, toX: Float, fromY: Float, toY: Float, pivotX: Float, pivotY: Float) :
            Builder(view, android.view.animation.ScaleAnimation(fromX, toX, fromY, toY,
                    Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY))

    /** The pivot types and values mean what they mean to android.view.animation.RotateAnimation. */
    class RotateAnimation(view: View?, fromDegrees: Float, toDegrees: Float, pivotXType: Int, pivotXValue: Float, pivotYType: Int, pivotYValue: Float) :
            Builder(view, android.view.animation.RotateAnimation(fromDegrees, toDegrees, pivotXType, pivotXValue, pivotYType, pivotYValue))

    /** Moves one layout margin of [view] to [toPx]. */
    class MarginAnimation(view: View?, margin: com.dylan.uiparts.annimation.MarginAnimation.Margin, toPx: Int) :
            Builder(view, com.dylan.uiparts.annimation.MarginAnimation(view, margin, toPx))
}

package com.melvira.emphealth.views

import android.animation.Animator
import android.graphics.Paint

/**
 * Only the end is handled, and the listener is never removed, so action runs on every end of this
 * animator.
 */
private fun Animator.doOnEnd(action: (animator: Animator) -> Unit) {
    val listener = object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) {}

        override fun onAnimationCancel(animation: Animator?) {
        }

        override fun onAnimationEnd(animation: Animator) {
            action(animation)
        }

        override fun onAnimationStart(animation: Animator?) {}
    }
    addListener(listener)
}

/**
 * Shadow blur equals depth, offset 2 px downward, in translucent black.
 */
private fun Paint.setShadowDepth(depth: Float) {
    setShadowLayer(depth, 0f, 2f,
            0x6f000000)
}

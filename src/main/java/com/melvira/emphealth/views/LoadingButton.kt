/*
 * Draws a pill-shaped button that, once startLoading is called, becomes a circle with a rotating
 * arc and then a tick or a cross. The state field selects what onDraw paints. startLoading drives
 * angle with a repeating ValueAnimator, and loadingSuccessful or loadingFailed stop it, set the
 * result state and start a one-second animator whose end fires animationEndAction. The result
 * calls are ignored unless the button is loading, and startLoading is ignored while it already is.
 */
package com.melvira.emphealth.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import com.melvira.emphealth.R

/**
 * A rounded button that turns into a spinning circle while its request runs, then shows a tick or
 * a cross. After a failure it turns back into the button after one second.
 */
class LoadingButton : AppCompatButton {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private enum class State { BUTTON, LOADING, SUCCESSFUL, FAILED }

    private var state = State.BUTTON
    private var angle = 0f
    private var spinner: ValueAnimator? = null
    private val rect = RectF()
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.colorPrimary)
        setShadowDepth(4f)
    }
    private val markPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 6f
        strokeCap = Paint.Cap.ROUND
    }

    /** Runs when the tick or the cross has been shown. */
    var animationEndAction: ((AnimationType) -> Unit)? = null

    /**
     * The view paints its own background in onDraw, so the default one is removed; the software
     * layer is used so that the shadow layer on backgroundPaint is rendered on the drawn shapes.
     */
    init {
        background = null
        setTextColor(Color.WHITE)
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    fun setBackgroundShader(shader: Shader) {
        backgroundPaint.shader = shader
        invalidate()
    }

    fun startLoading() {
        // A second call while loading returns early, so only one spinner runs; clicks stay
        // disabled until a failure restores them.
        if (state == State.LOADING) return
        state = State.LOADING
        isClickable = false
        // angle sweeps from 0 to 360 degrees each second, linearly and without end, and every
        // frame triggers a redraw.
        spinner = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 1000
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { angle = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    fun loadingSuccessful() = finishLoading(AnimationType.SUCCESSFUL)

    fun loadingFailed() = finishLoading(AnimationType.FAILED)

    private fun finishLoading(type: AnimationType) {
        if (state != State.LOADING) return
        spinner?.cancel()
        spinner = null
        state = if (type == AnimationType.SUCCESSFUL) State.SUCCESSFUL else State.FAILED
        invalidate()
        // The mark stays for a second; a failed button then becomes clickable again.
        ValueAnimator.ofInt(0, 1).apply {
            duration = 1000
            // The action fires for both results, but only a failure goes back to BUTTON; a
            // successful button keeps its tick and stays unclickable.
            doOnEnd {
                animationEndAction?.invoke(type)
                if (type == AnimationType.FAILED) {
                    state = State.BUTTON
                    isClickable = true
                    invalidate()
                }
            }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // r is half the height minus the same 4-pixel inset as the rect, so the rounded rect
        // becomes a pill with fully round ends and the circle fits the same height.
        val r = height / 2f - 4f
        if (state == State.BUTTON) {
            rect.set(4f, 4f, width - 4f, height - 4f)
            canvas.drawRoundRect(rect, r, r, backgroundPaint)
            super.onDraw(canvas)
            return
        }
        canvas.drawCircle(cx, cy, r, backgroundPaint)
        // m, half of r, sets the mark size: with a height of 100, r is 46 and m is 23, so the tick
        // runs from 23 left of centre down to about 7.7 left and 11.5 below, then up to 23 right
        // and 11.5 above.
        val m = r / 2
        when (state) {
            State.LOADING -> {
                rect.set(cx - m, cy - m, cx + m, cy + m)
                // The arc covers 270 degrees starting at angle, leaving a quarter gap that rotates
                // with the animator.
                canvas.drawArc(rect, angle, 270f, false, markPaint)
            }
            State.SUCCESSFUL -> {
                canvas.drawLine(cx - m, cy, cx - m / 3, cy + m / 2, markPaint)
                canvas.drawLine(cx - m / 3, cy + m / 2, cx + m, cy - m / 2, markPaint)
            }
            else -> {
                canvas.drawLine(cx - m / 2, cy - m / 2, cx + m / 2, cy + m / 2, markPaint)
                canvas.drawLine(cx + m / 2, cy - m / 2, cx - m / 2, cy + m / 2, markPaint)
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Stops the infinite spinner so that it does not keep invalidating a detached view.
        spinner?.cancel()
        super.onDetachedFromWindow()
    }
}

/**
 * Registers a listener whose only working callback is onAnimationEnd, which passes the animator to
 * action.
 */
private fun Animator.doOnEnd(action: (animator: Animator) -> Unit) {
    val listener = object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {}

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            action(animation)
        }

        override fun onAnimationStart(animation: Animator) {}
    }
    addListener(listener)
}

private fun Paint.setShadowDepth(depth: Float) {
    // Adds a shadow with a blur radius of depth, shifted 2 pixels down.
    setShadowLayer(depth, 0f, 2f,
            0x6f000000)
}

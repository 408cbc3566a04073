/*
 * A four-segment radio selector. It inflates a layout chosen by attribute and slides a shadow
 * block under the checked segment. onMeasure sizes the shadow to one quarter of the usable width.
 * The check listener finds the checked button's position, animates the shadow's left margin to
 * that quarter, and forwards the index to the caller's callback.
 */
package com.melvira.emphealth.views

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.view.children
import com.dylan.common.sketch.Animations
import com.dylan.uiparts.annimation.MarginAnimation
import com.melvira.emphealth.R
import org.jetbrains.anko.dip

class TimeSegmentsView : FrameLayout {
    constructor(c: Context):this(c, null)
    constructor(c: Context, attributeSet: AttributeSet?):this(c, attributeSet, 0)
    constructor(c: Context, attributeSet: AttributeSet?, defStyle: Int):super(c, attributeSet, defStyle) {
        var mainViewId = R.layout.view_time_segments_white
        attributeSet?.let {
            val ta: TypedArray = context.obtainStyledAttributes(attributeSet, R.styleable.TimeSegmentsView, 0, 0)
            // Reads the first styleable entry as a layout id and falls back to the white layout.
            mainViewId = ta.getResourceId(0, R.layout.view_time_segments_white)
            ta.recycle()
        }
        mainView = View.inflate(context, mainViewId, null)
        addView(mainView)

        mainView.findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { group, checkedId ->
            var index = -1
            // The index counts RadioButton children only, so other views in the group do not shift
            // it. If no id matches, the callback is skipped.
            group.children.filter {
                it is RadioButton
            }.forEachIndexed { i, view ->
                if(index == -1 && view.id == checkedId) {
                    index = i
                    return@forEachIndexed
                }
            }
            if(index==-1) return@setOnCheckedChangeListener
            // 将阴影块滑动到选中项的位置
            val marginLeft = viewWidth * index / 4
            Animations.MarginAnimation(mainView.findViewById<FrameLayout>(R.id.shadow), MarginAnimation.Margin.Left, marginLeft)
                    .duration(500).start()
            onCheckedChangeListener?.invoke(index)
        }
    }

    private val mainView: View
    private var viewWidth = 1
    private var onCheckedChangeListener: ((index: Int)->Unit)? = null

    fun setOnCheckedChangeListener(listener: ((index: Int)->Unit)? = null) {
        this.onCheckedChangeListener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Example: measured width 400 px and dip(10) of 20 px give viewWidth 380. The shadow is
        // then 95 px plus dip(2).
        viewWidth = mainView.measuredWidth-context.dip(10)
        (mainView.findViewById<FrameLayout>(R.id.shadow).layoutParams as FrameLayout.LayoutParams).run{
            width = viewWidth/4 + context.dip(2)
        }
        mainView.findViewById<FrameLayout>(R.id.shadow).requestLayout()
    }
}

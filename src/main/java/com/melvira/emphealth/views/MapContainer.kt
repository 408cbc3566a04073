package com.melvira.emphealth.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ScrollView

/**
 * Holds the map inside a ScrollView: while a finger is on the map, the ScrollView leaves the
 * gesture to the map.
 */
class MapContainer : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var scrollView: ScrollView? = null

    fun setScrollView(scrollView: ScrollView?) {
        this.scrollView = scrollView
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val released = ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL
        scrollView?.requestDisallowInterceptTouchEvent(!released)
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = true
}

// Replacement for the author's third-party parts library com.dylan.dyn3rdparts: a layout around a scrolling view that asks for more when the view is scrolled (or pulled) past its end.
package com.dylan.dyn3rdparts.swipetoloadlayout

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** Wraps one scrolling view; while loading more, a footer shows at the bottom until setLoadingMore(false). */
class SwipeToLoadLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun interface OnLoadMoreListener {
        fun onLoadMore()
    }

    private var listener: OnLoadMoreListener? = null
    private var loadingMore = false
    private var loadMoreEnabled = true
    private var downY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val footer = LinearLayout(context).apply {
        gravity = Gravity.CENTER
        setBackgroundColor(0xEEFFFFFF.toInt())
        val padding = (8 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        addView(ProgressBar(context), LinearLayout.LayoutParams((24 * resources.displayMetrics.density).toInt(), (24 * resources.displayMetrics.density).toInt()))
        addView(TextView(context).apply {
            text = "正在加载…"
            setTextColor(Color.DKGRAY)
            setPadding(padding, 0, 0, 0)
        })
        visibility = View.GONE
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        getChildAt(0)?.setOnScrollChangeListener { view, _, _, _, _ -> if (!view.canScrollVertically(1)) loadMore() }
        addView(footer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    /** A pull upwards on content that cannot scroll further also asks for more. */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = event.y
            MotionEvent.ACTION_MOVE -> {
                val content = getChildAt(0)
                if (content != null && downY - event.y > touchSlop && !content.canScrollVertically(1)) loadMore()
            }
        }
        return super.dispatchTouchEvent(event)
    }

    private fun loadMore() {
        val listener = listener ?: return
        if (!loadMoreEnabled || loadingMore) return
        setLoadingMore(true)
        listener.onLoadMore()
    }

    fun setOnLoadMoreListener(listener: OnLoadMoreListener) {
        this.listener = listener
    }

    fun setLoadingMore(loading: Boolean) {
        loadingMore = loading
        footer.visibility = if (loading) View.VISIBLE else View.GONE
    }

    fun setLoadMoreEnabled(enabled: Boolean) {
        loadMoreEnabled = enabled
    }
}

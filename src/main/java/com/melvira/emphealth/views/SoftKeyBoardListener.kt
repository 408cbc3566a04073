/*
 * Watches the activity's window layout to guess when the soft keyboard hides, and calls onHide
 * when that happens. Each global layout compares the visible frame height with a stored baseline.
 * A drop of more than 200 px only moves the baseline. A rise of more than 200 px calls onHide and
 * then moves the baseline. With a null activity, no listener is registered.
 */
package com.melvira.emphealth.views

import android.app.Activity
import android.graphics.Rect

class SoftKeyBoardListener(val activity: Activity?, val onHide:()->Unit) {
    private var rootViewVisibleHeight = 0

    init {
        activity?.window?.decorView?.run {
            viewTreeObserver.addOnGlobalLayoutListener {
                val r = Rect()
                //获取当前界面可视部分
                this.getWindowVisibleDisplayFrame(r)
                val visibleHeight = r.height()

                // The first layout only records the baseline and never calls onHide.
                if (rootViewVisibleHeight == 0) {
                    rootViewVisibleHeight = visibleHeight
                    return@addOnGlobalLayoutListener
                }
                //通过差值判断键盘是显示还是隐藏
                if (rootViewVisibleHeight == visibleHeight) {
                    return@addOnGlobalLayoutListener
                }
                //如果高度差超过200，认为键盘是显示状态
                if (rootViewVisibleHeight - visibleHeight > 200) {
                    rootViewVisibleHeight = visibleHeight
                    return@addOnGlobalLayoutListener
                }
                //可视高度增加超过200，则认为键盘是隐藏状态
                if (visibleHeight - rootViewVisibleHeight  > 200) {
                    onHide.invoke()
                    rootViewVisibleHeight = visibleHeight
                }
            }
        }
    }
}

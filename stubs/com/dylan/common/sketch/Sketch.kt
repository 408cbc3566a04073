// Replacement for the author's helper library com.dylan.common: the null-safe view helpers that the app's screens and dialogs use.
package com.dylan.common.sketch

import android.view.View
import android.widget.TextView

object Sketch {
    @JvmStatic
    fun set_tv(view: View?, text: CharSequence?) {
        (view as? TextView)?.text = text
    }

    @JvmStatic
    fun set_tv(parent: View?, id: Int, text: CharSequence?) {
        set_tv(parent?.findViewById<View>(id), text)
    }

    @JvmStatic
    fun set_visible(visible: Boolean, vararg views: View?) {
        views.forEach { set_visible(it, visible) }
    }

    /** False means GONE. */
    @JvmStatic
    fun set_visible(view: View?, visible: Boolean) {
        view?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** 0 removes the drawable. */
    @JvmStatic
    fun set_leftDrawable(view: View?, resId: Int) {
        val tv = view as? TextView ?: return
        val d = tv.compoundDrawables
        tv.setCompoundDrawablesWithIntrinsicBounds(if (resId == 0) null else tv.context.getDrawable(resId), d[1], d[2], d[3])
    }

    /** 0 removes the drawable. */
    @JvmStatic
    fun set_rightDrawable(view: View?, resId: Int) {
        val tv = view as? TextView ?: return
        val d = tv.compoundDrawables
        tv.setCompoundDrawablesWithIntrinsicBounds(d[0], d[1], if (resId == 0) null else tv.context.getDrawable(resId), d[3])
    }
}

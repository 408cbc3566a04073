// Replacement for the author's helper library com.dylan.common: the wait dialogs that the app shows while it works.
package com.dylan.common.sketch

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** Each dialog is shown at once and is not cancelable until the caller says so. */
object Dialogs {
    @JvmStatic
    fun showWait(context: Context): Dialog = showWait(context, null)

    @JvmStatic
    fun showWait(context: Context, message: String?): Dialog {
        val density = context.resources.displayMetrics.density
        val padding = (20 * density).toInt()
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        layout.setPadding(padding, padding, padding, padding)
        layout.setBackgroundColor(0xDD333333.toInt())
        layout.addView(ProgressBar(context))
        if (message != null) {
            val text = TextView(context)
            text.text = message
            text.setTextColor(Color.WHITE)
            text.setPadding(0, padding / 2, 0, 0)
            layout.addView(text)
        }
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layout)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return show(dialog)
    }

    /** Shows the app's layout [layoutResId] in a dialog of the app's style [themeResId]. */
    @JvmStatic
    fun showWait(context: Context, layoutResId: Int, themeResId: Int): Dialog {
        val dialog = Dialog(context, themeResId)
        dialog.setContentView(layoutResId)
        return show(dialog)
    }

    private fun show(dialog: Dialog): Dialog {
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        return dialog
    }
}

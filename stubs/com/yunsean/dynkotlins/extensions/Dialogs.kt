// Replacement for the author's Kotlin helper library com.yunsean.dynkotlins: dialogs built from a layout that the app passes.
package com.yunsean.dynkotlins.extensions

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

interface OnSettingDialogListener {
    /** Called once the layout is inflated, before the dialog shows, to fill in its views. */
    fun onSettingDialog(dialog: Dialog, contentView: View)
}

interface OnDialogItemClickedListener {
    /** Called when one of the views named by id is clicked; the dialog stays open unless the listener dismisses it. */
    fun onClick(dialog: Dialog, contentView: View, clickedView: View)
}

/** Builds a dialog around the layout: the setting listener fills it in, the click listener is attached to each id. */
fun Context.createDialog(layoutResId: Int, setting: OnSettingDialogListener? = null, clickIds: IntArray? = null,
                         clicked: OnDialogItemClickedListener? = null): Dialog {
    val dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val contentView = LayoutInflater.from(this).inflate(layoutResId, null)
    dialog.setContentView(contentView)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    setting?.onSettingDialog(dialog, contentView)
    clickIds?.forEach { id ->
        contentView.findViewById<View>(id)?.setOnClickListener { clicked?.onClick(dialog, contentView, it) }
    }
    return dialog
}

/** Shows a centred dialog; a width, height or gravity of 0 keeps the dialog's own. */
fun Context.showDialog(layoutResId: Int, setting: OnSettingDialogListener? = null, clickIds: IntArray? = null,
                       clicked: OnDialogItemClickedListener? = null, dismissed: DialogInterface.OnDismissListener? = null,
                       gravity: Int = 0, width: Int = 0, height: Int = 0): Dialog {
    val dialog = createDialog(layoutResId, setting, clickIds, clicked)
    dialog.setOnDismissListener(dismissed)
    dialog.window?.let { window ->
        if (gravity != 0) window.setGravity(gravity)
        if (width > 0 || height > 0) {
            window.setLayout(if (width > 0) width else ViewGroup.LayoutParams.WRAP_CONTENT,
                    if (height > 0) height else ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
    dialog.show()
    return dialog
}

/** Builds a full-width dialog anchored at the bottom of the screen, not shown yet. */
fun Context.createBottomDialog(layoutResId: Int, setting: OnSettingDialogListener? = null, clickIds: IntArray? = null,
                               clicked: OnDialogItemClickedListener? = null): Dialog {
    val dialog = createDialog(layoutResId, setting, clickIds, clicked)
    dialog.window?.let { window ->
        window.setGravity(Gravity.BOTTOM)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setWindowAnimations(android.R.style.Animation_InputMethod)
    }
    return dialog
}

fun Context.showBottomDialog(layoutResId: Int, setting: OnSettingDialogListener? = null, clickIds: IntArray? = null,
                             clicked: OnDialogItemClickedListener? = null): Dialog =
        createBottomDialog(layoutResId, setting, clickIds, clicked).apply { show() }

@JvmName("showBottomDialogOf")
fun showBottomDialog(context: Context, layoutResId: Int, setting: OnSettingDialogListener? = null, clickIds: IntArray? = null,
                     clicked: OnDialogItemClickedListener? = null): Dialog =
        context.showBottomDialog(layoutResId, setting, clickIds, clicked)

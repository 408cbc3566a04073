/*
 * Adds shortcuts to the Application singleton for any Context or Fragment, plus three toast
 * helpers that differ only in their default icon. Each helper inflates the same toast layout, sets
 * the icon and message, and shows the toast centred with the given duration.
 */
@file:JvmName("ApplicationKt")

package com.melvira.emphealth

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import org.jetbrains.anko.imageResource

/**
 * Returns the instance set in Application.onCreate, so calling it earlier throws because the
 * property is lateinit.
 */
val Context.app get() = Application.application
val Fragment.app get() = Application.application

/**
 * 带图标的
 */
fun Context.toastex(msg: String?, iconId: Int = R.drawable.ic_check_white_24dp, duration: Int = Toast.LENGTH_SHORT) {
    // Inflated with no parent, so the layout stands alone as the toast's view. A null msg shows a
    // fixed fallback text instead.
    val contentView = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.layout_toast, null)
    val icon = contentView.findViewById<ImageView>(R.id.icon)
    icon.imageResource = iconId
    val text = contentView.findViewById<TextView>(R.id.text)
    text.text = msg ?: "错误"

    val toast = Toast(this)
    toast.duration = duration
    toast.view = contentView
    // Centring here overrides the default toast position, with both offsets zero.
    toast.setGravity(Gravity.CENTER, 0, 0)
    toast.show()
}

/**
 * Same as toastex, but defaults to a warning icon.
 */
fun Context.toastex2(msg: String?, iconId: Int = R.drawable.ic_warning_white_18dp, duration: Int = Toast.LENGTH_SHORT) {
    val contentView = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.layout_toast, null)
    val icon = contentView.findViewById<ImageView>(R.id.icon)
    icon.imageResource = iconId
    val text = contentView.findViewById<TextView>(R.id.text)
    text.text = msg ?: "错误"

    val toast = Toast(this)
    toast.duration = duration
    toast.view = contentView
    toast.setGravity(Gravity.CENTER, 0, 0)
    toast.show()
}

/**
 * Same as toastex, but defaults to a close icon.
 */
fun Context.toastex3(msg: String?, iconId: Int = R.drawable.ic_close_white_24dp, duration: Int = Toast.LENGTH_SHORT) {
    val contentView = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.layout_toast, null)
    val icon = contentView.findViewById<ImageView>(R.id.icon)
    icon.imageResource = iconId
    val text = contentView.findViewById<TextView>(R.id.text)
    text.text = msg ?: "错误"

    val toast = Toast(this)
    toast.duration = duration
    toast.view = contentView
    toast.setGravity(Gravity.CENTER, 0, 0)
    toast.show()
}

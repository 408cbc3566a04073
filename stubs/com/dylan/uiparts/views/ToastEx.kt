// Replacement for the author's helper library com.dylan.uiparts: a toast placed with the gravity that the app sets on its Application.
package com.dylan.uiparts.views

import android.content.Context
import android.widget.Toast
import com.dylan.common.application.Application

object ToastEx {
    @JvmStatic
    fun makeText(context: Context, text: CharSequence, duration: Int): Toast {
        val toast = Toast.makeText(context, text, duration)
        val gravity = Application.getToastGravity()
        if (gravity != 0) toast.setGravity(gravity, 0, 0)
        return toast
    }
}

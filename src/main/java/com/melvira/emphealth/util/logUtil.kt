package com.melvira.emphealth.util

import android.util.Log

object logUtil {
    fun show(text:String?){
        // A null text throws a NullPointerException here.
        Log.e("0506" , text!!)
    }

    fun showLongLog( msg:String) {
        var  msg = msg
        // A 4000-character message logs as chunks of 1997, 1997 and 6.
        val maxStrLength = 1997
        // Log output is split into chunks so long messages are not truncated
        while (msg.length > maxStrLength) {
            val logContent = msg.substring(0, maxStrLength)
            msg = msg.substring(maxStrLength)
            Log.e("0506", logContent)
        }
        Log.e("0506", msg)
    }
}

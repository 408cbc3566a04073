// Replacement for the author's helper library com.dylan.common: the splash screen that the app's launcher screen extends.
package com.dylan.common.application

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.ImageView
import android.widget.Toast

/**
 * Shows the splash image for at least the splash time while [doInBackgroundWhenShowSplash] runs on
 * a worker thread, then passes its result on the main thread to [shouldGoGuideAfterSplash] on the
 * first launch and to [shouldGoHomeAfterSplash] after that.
 */
open class SplashActivity : Activity() {
    private lateinit var splashView: ImageView
    private var splashImage = 0
    private var splashTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        splashView = ImageView(this)
        splashView.scaleType = ImageView.ScaleType.CENTER_CROP
        setContentView(splashView)
    }

    fun setSplashImage(resId: Int) {
        splashImage = resId
    }

    /** The least time, in milliseconds, that the splash stays on screen. */
    fun setShowSplashTime(ms: Long) {
        splashTime = ms
    }

    open fun doInBackgroundWhenShowSplash(): Any? = null

    open fun shouldGoHomeAfterSplash(resultOfInBackground: Any?) {}

    open fun shouldGoGuideAfterSplash(resultOfInBackground: Any?) {
        shouldGoHomeAfterSplash(resultOfInBackground)
    }

    /** When true, a missing network is reported with a toast before going on. */
    open fun needCheckNetwork(): Boolean = true

    // Runs after the subclass's onCreate, so the image and the time it set there are used.
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (splashImage != 0) splashView.setImageResource(splashImage)
        val begin = SystemClock.uptimeMillis()
        val main = Handler(Looper.getMainLooper())
        Thread {
            val result = try {
                doInBackgroundWhenShowSplash()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            val left = splashTime - (SystemClock.uptimeMillis() - begin)
            main.postDelayed({ afterSplash(result) }, if (left > 0) left else 0)
        }.start()
    }

    private fun afterSplash(result: Any?) {
        if (isFinishing || isDestroyed) return
        if (needCheckNetwork() && !isNetworkConnected()) {
            Toast.makeText(this, "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show()
        }
        val prefs = getSharedPreferences("com.dylan.common.splash", Context.MODE_PRIVATE)
        if (prefs.getBoolean("guided", false)) {
            shouldGoHomeAfterSplash(result)
        } else {
            prefs.edit().putBoolean("guided", true).apply()
            shouldGoGuideAfterSplash(result)
        }
    }

    @Suppress("DEPRECATION")
    private fun isNetworkConnected(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return cm?.activeNetworkInfo?.isConnected == true
    }
}

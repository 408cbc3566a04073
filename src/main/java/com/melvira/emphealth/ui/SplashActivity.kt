/*
 * Launch screen that shows the splash image for 1000 ms with the system bars hidden. While it
 * shows, a token-expiry request runs, and the Boolean result picks the next screen: MainActivity
 * if the call completed, LoginActivity if it threw. The guide route uses the same choice.
 */
package com.melvira.emphealth.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import com.melvira.emphealth.R
import com.melvira.emphealth.api.UserApi

/**
 * 开屏页
 * 修改欢迎页图片，请替换 drawable 中的 splash
 */
class SplashActivity : com.dylan.common.application.SplashActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSplashImage(R.drawable.splash)

        // 修改欢迎页停留时间
        setShowSplashTime(1000)
        hideBottomUIMenu()
    }

    override fun doInBackgroundWhenShowSplash(): Any {
        try {
            // The response body is thrown away; only whether the call throws decides the result.
            UserApi.api.expireToken().execute().body()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * 影藏底部虚拟菜单
     */
    @SuppressLint("InlinedApi")
    protected fun hideBottomUIMenu() {
        // 隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
            val v = this.window.decorView
            v.systemUiVisibility = View.GONE
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            val decorView = window.decorView
            // Immersive sticky mode hides both bars, and a swipe brings them back for a short
            // time.
            val uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            decorView.systemUiVisibility = uiOptions
        }
    }

    override fun shouldGoHomeAfterSplash(resultOfInBackground: Any?) {
        // The cast expects the Boolean from doInBackgroundWhenShowSplash; any other type throws.
        if (resultOfInBackground as Boolean) startActivity(Intent(this, MainActivity::class.java))
        else startActivity(Intent(this, LoginActivity::class.java))
        // Finishing removes the splash, so Back does not return to it.
        this.finish()
    }

    override fun shouldGoGuideAfterSplash(resultOfInBackground: Any?) {
        this.shouldGoHomeAfterSplash(resultOfInBackground)
    }

    /**
     * 欢迎页面是否需要检查网络情况
     */
    override fun needCheckNetwork(): Boolean {
        // No network check, so offline launches go straight to the token request, which fails to
        // login.
        return false
    }
}

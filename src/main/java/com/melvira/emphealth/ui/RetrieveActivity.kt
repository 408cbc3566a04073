/*
 * Resets a password in two steps. The captcha button sends the trimmed mobile number, prefixed
 * with "A", to the code endpoint, and on success starts a once-per-second countdown that keeps the
 * button disabled. The submit button validates the form and posts the code, the prefixed user name
 * and the new password as JSON. Both requests register their subscriptions through addDisposable,
 * and onDestroy cancels the shared timer field.
 */
package com.melvira.emphealth.ui

import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Bundle
import com.melvira.emphealth.R
import com.melvira.emphealth.api.UserApi
import com.melvira.emphealth.base.BaseActivity
import com.yunsean.dynkotlins.extensions.text
import com.yunsean.dynkotlins.extensions.withNext
import kotlinx.android.synthetic.main.activity_retrieve.*
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject
import java.net.SocketTimeoutException
import java.util.Timer
import java.util.TimerTask

class RetrieveActivity : BaseActivity() {
    /**
     * Set to a new Timer on each successful code request, and cancelled when the countdown ends or
     * the activity is destroyed.
     */
    var timer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_retrieve)
        setTitle("找回密码", true)
        act.mobile.setText(act.intent.getStringExtra("username"))
        ui()
    }

    override fun onDestroy() {
        // Cancelling here stops the pending countdown task from posting updates to views after
        // destroy.
        timer?.cancel()
        super.onDestroy()
    }

    private fun ui() {
        act.submit.setBackgroundShader(LinearGradient(0f, 0f, 1000f, 100f, 0xFFF79701.toInt(), 0xFFE34A4E.toInt(), Shader.TileMode.CLAMP))
        act.sendCaptcha.setOnClickListener {
            val mobile = act.mobile.text().trim()
            // The only check is that the trimmed input is exactly 11 characters long.
            if (mobile.length != 11) {
                showError("请输入正确的手机号码！")
                return@setOnClickListener
            }
            act.sendCaptcha.setText("获取中...")
            UserApi.api.getCode("A" + mobile).withNext {
                showInfo("验证码已发送，请查收短信！")
                // The button stays disabled until the countdown reaches its else branch.
                timer = Timer()
                sendCaptcha.isEnabled = false
                timer?.schedule(object : TimerTask() {
                    // The first run is after 1000 ms and later runs every 1000 ms: run 1 sees 60
                    // and shows 59, and run 60 sees 1 and shows 0. Run 61 sees 0, so it cancels
                    // the timer and re-enables the button.
                    var countDown = 60
                    override fun run() {
                        // Timer tasks run on a background thread, so view updates are posted to
                        // the UI thread.
                        runOnUiThread {
                            // Compares the value before decrementing, then shows the decremented one
                            if (countDown-- > 0) {
                                sendCaptcha.setText(countDown.toString() + "秒后重新获取")
                            } else {
                                timer?.cancel()
                                sendCaptcha.setText("获取验证码")
                                sendCaptcha.isEnabled = true
                            }
                        }
                    }
                }, 1000, 1000)
            }.error {
                // Only the label needs restoring, because the button is disabled only on success.
                act.sendCaptcha.setText("获取验证码")
                if (it is SocketTimeoutException) showError("访问网络出现错误！")
                else showError(it.message ?: "网络错误！")
            }.subscribeOnMain {
                addDisposable(it)
            }
        }
        act.submit.setOnClickListener {
            val mobile = act.mobile.text().trim()
            val captcha = act.captcha.text().trim()
            val newPwd = act.newPwd.text()
            val rePwd = act.rePwd.text()
            if (mobile.length != 11) {
                showError("请输入正确的手机号码！")
                return@setOnClickListener
            }
            if (captcha.length == 0) {
                showError("请输入验证码！")
                return@setOnClickListener
            }
            // The passwords are not trimmed, so surrounding spaces count toward the six-character
            // minimum and the match check.
            if (newPwd.length < 6) {
                showError("密码长度不能小于6位！")
                return@setOnClickListener
            }
            if (newPwd != rePwd) {
                showError("两次输入的密码不一致！")
                return@setOnClickListener
            }
            act.submit.startLoading()
            UserApi.api.retrieve(RequestBody.create("application/json".toMediaTypeOrNull(), JSONObject().apply {
                put("code", captcha)
                // The user name carries the same "A" prefix that was used when requesting the
                // code.
                put("userName", "A" + mobile)
                put("userPass", newPwd)
            }.toString())).withNext {
                act.submit.loadingSuccessful()
                // The 300 ms delay lets the success state show before the message appears and
                // finish() closes the screen.
                act.submit.postDelayed({
                    showInfo("重置密码成功，请使用新密码登录！")
                    finish()
                }, 300)
            }.error {
                act.submit.loadingFailed()
                if (it is SocketTimeoutException) showError("访问网络出现错误！")
                else showError(it.message ?: "网络错误！")
            }.subscribeOnMain {
                addDisposable(it)
            }
        }
    }
}

/*
 * Registration screen that requests an SMS captcha and then submits mobile, captcha and password
 * as a JSON registration request. A successful captcha request starts a one-second countdown on a
 * Timer that keeps the resend button disabled. The Timer is stored in a field so that onDestroy
 * can cancel it. Both requests are subscribed on the main thread and their disposables are handed
 * to addDisposable. On successful registration the activity returns the mobile and password to its
 * caller.
 */
package com.melvira.emphealth.ui

import android.app.Activity
import android.content.Intent
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Bundle
import com.melvira.emphealth.R
import com.melvira.emphealth.api.UserApi
import com.melvira.emphealth.base.BaseActivity
import com.yunsean.dynkotlins.extensions.text
import com.yunsean.dynkotlins.extensions.withNext
import java.net.SocketTimeoutException
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.activity_logon.*
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject

class LogonActivity : BaseActivity() {
    var timer: Timer? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logon)
        setTitle("注册", true)
        // Prefills the mobile field from the "username" extra passed in by the caller.
        act.mobile.setText(act.intent.getStringExtra("username"))
        ui()
    }
    override fun onDestroy() {
        // Cancels the countdown so its task stops posting updates to this activity's views after
        // destruction.
        timer?.cancel()
        super.onDestroy()
    }

    private fun ui() {
        act.submit.setBackgroundShader(LinearGradient(0f, 0f, 1000f, 100f, 0xfff79701.toInt(), 0xffe34a4e.toInt(), Shader.TileMode.CLAMP))
        act.protocol.setOnClickListener {
            TipsActivity.show(ctx, R.string.protocol_tips, R.string.protocol_info)
        }
        act.sendCaptcha.setOnClickListener {
            val mobile = act.mobile.text().trim()
            // Only the length is checked, so any 11 characters pass.
            if (mobile.length != 11) showError("请输入正确的手机号码！")
            else {
                act.sendCaptcha.text = "获取中..."
                // The same "A" prefix is added here and in the registration body, so both requests
                // carry the same user name.
                UserApi.api.getCode("A$mobile").withNext {
                    // When the response carries the code in data, it is filled in for the user.
                    if (!it.data.isNullOrBlank()) act.captcha.setText(it.data)
                    showInfo("验证码已发送，请查收短信！")
                    timer = Timer()
                    sendCaptcha.isEnabled = false
                    timer?.schedule(object : TimerTask() {
                        var countDown = 60
                        override fun run() {
                            // TimerTask runs on the timer's thread, so the button updates are
                            // posted to the UI thread.
                            runOnUiThread {
                                // The check uses the value before decrementing: 60 shows "59", 1
                                // shows "0", and at 0 the 61st tick (about 61 s) resets the label
                                // and re-enables the button.
                                if (countDown-- > 0) {
                                    sendCaptcha.text = "${countDown}秒后重新获取"
                                } else {
                                    timer?.cancel()
                                    sendCaptcha.text = "获取验证码"
                                    sendCaptcha.isEnabled = true
                                }
                            }
                        }
                    }, 1000, 1000)
                }.error {
                    // Restores the label set at the start of the request; the button was never
                    // disabled on this path.
                    act.sendCaptcha.text = "获取验证码"
                    when (it) {
                        is SocketTimeoutException -> showError("访问网络出现错误！")
                        else -> showError(it.message ?: "网络错误！")
                    }
                }.subscribeOnMain {
                    addDisposable(it)
                }
            }
        }
        act.submit.setOnClickListener {
            val mobile = act.mobile.text().trim()
            val captcha = act.captcha.text().trim()
            // The password is not trimmed, so spaces count toward the six-character minimum.
            val password = act.password.text()
            if (mobile.length != 11) showError("请输入正确的手机号码！")
            else if (captcha.isEmpty()) showError("请输入验证码！")
            else if (password.length < 6) showError("密码长度不能小于6位！")
            else if (!act.checkbox.isChecked) showError("同意《用户服务协议》才能注册！")
            else {
                val json = JSONObject()
                json.put("code", captcha)
                json.put("userName", "A$mobile")
                json.put("userPass", password)
                val body = RequestBody.create("application/json".toMediaTypeOrNull(), json.toString())
                act.submit.startLoading()
                UserApi.api.logon(body).withNext {
                    act.submit.loadingSuccessful()
                    // The 300 ms delay lets the success state of the button show before the
                    // activity finishes.
                    act.submit.postDelayed({
                        showInfo("用户注册成功！")
                        // Returns the unprefixed mobile and the raw password so the caller can
                        // fill in its own fields.
                        setResult(Activity.RESULT_OK, Intent().putExtra("username", mobile).putExtra("password", password))
                        finish()
                    }, 300)
                }.error {
                    act.submit.loadingFailed()
                    when (it) {
                        is SocketTimeoutException -> showError("访问网络出现错误！")
                        else -> showError(it.message ?: "网络错误！")
                    }
                }.subscribeOnMain {
                    addDisposable(it)
                }
            }
        }
    }
}

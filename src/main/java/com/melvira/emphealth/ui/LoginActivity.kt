/*
 * Runs the login screen. It first fills the form from a phone number and password saved
 * DES-encrypted in the def2 preferences. On submit it checks the input, then sends a login request
 * followed by a user-info request. When both succeed it stores the token and user info on the
 * application object, saves the encrypted credentials again, restores the device saved for that
 * phone, and opens either account setup or the main screen before finishing. Other buttons open
 * retrieval or registration, and the registration result refills the form.
 */
package com.melvira.emphealth.ui

import android.content.Intent
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import com.dylan.uiparts.activity.ActivityResult
import com.dylan.uiparts.views.ToastEx
import com.melvira.emphealth.Application
import com.melvira.emphealth.R
import com.melvira.emphealth.api.Gsons
import com.melvira.emphealth.api.UserApi
import com.melvira.emphealth.base.BaseActivity
import com.melvira.emphealth.service.RatebeltService
import com.melvira.emphealth.util.logUtil
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.gcssloop.encrypt.symmetric.DESUtil
import com.yunsean.dynkotlins.extensions.onChanged
import com.yunsean.dynkotlins.extensions.readPref
import com.yunsean.dynkotlins.extensions.savePref
import com.yunsean.dynkotlins.extensions.text
import com.yunsean.dynkotlins.extensions.withNext
import java.net.SocketTimeoutException
import javax.crypto.Cipher
import kotlinx.android.synthetic.main.activity_login.*
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject

class LoginActivity : BaseActivity() {
    /**
     * Time of the last back press that showed the exit hint. Starting at zero, the first press
     * always shows it.
     */
    private var touchTime: Long = 0
    /**
     * Window in milliseconds in which a second back press closes the screen.
     */
    private var waitTime: Long = 2000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewNoTitlebar(R.layout.activity_login)
        ui()
    }

    private fun ui() {
        // A blank stored value means nothing was saved, so the field stays empty. The value is
        // only decrypted when one exists.
        if (!PreferencesProviderUtils.getString(applicationContext, "def2", "img", "").isNullOrBlank()) {
            mobile.setText(DESUtil.des(PreferencesProviderUtils.getString(applicationContext, "def2", "img", ""), "DES_KEY_PLACEHOLDER", Cipher.DECRYPT_MODE))
            alClear.visibility = View.VISIBLE
        }

        if (!PreferencesProviderUtils.getString(applicationContext, "def2", "img2", "").isNullOrBlank()) {
            password.setText(DESUtil.des(PreferencesProviderUtils.getString(applicationContext, "def2", "img2", ""), "DES_KEY_PLACEHOLDER", Cipher.DECRYPT_MODE))
            alClear.visibility = View.VISIBLE
        }


        // Clears both fields and blanks the saved values, so the next launch starts with an empty
        // form.
        alClear.setOnClickListener {
            mobile.setText("")
            password.setText("")
            PreferencesProviderUtils.putString(applicationContext, "def2", "img", "")
            PreferencesProviderUtils.putString(applicationContext, "def2", "img2", "")
        }

        mobile.onChanged {
            // Shows the trimmed length against the 11 characters that submit requires. For
            // example, typing 138 shows 3/11.
            mobileLength.text = "${mobile.text().trim().length}/11"
        }
        submit.setBackgroundShader(LinearGradient(0f, 0f, 1000f, 100f, 0xFFF79701.toInt(), 0xFFE34A4E.toInt(), Shader.TileMode.CLAMP))
        submit.setOnClickListener {
            val phone = mobile.text().trim()
            val password = password.text()
            // Only the length is checked, not that every character is a digit. The password is not
            // trimmed, so spaces count toward its length.
            if (phone.length != 11) {
                showError("请输入正确的手机号码！")
                return@setOnClickListener
            }
            if (password.length == 0) {
                showError("请输入密码！")
                return@setOnClickListener
            }
            submit.startLoading()
            // flatMap sends getInfo only after login emits, and uses the userId from the login
            // response. A failure in either request goes to the error handler.
            UserApi.api
                    .login(RequestBody.create("application/json".toMediaTypeOrNull(), JSONObject().apply {
                        put("code", "")
                        // The user name sent is the phone number prefixed with A.
                        put("userName", "A" + phone)
                        put("userPass", password)
                    }.toString()))
                    .flatMap {
                        Application.application.userToken = it.token
                        Log.e("0506","img: " + DESUtil.des(phone, "DES_KEY_PLACEHOLDER", Cipher.ENCRYPT_MODE) + " ")

                        // Credentials are saved only after login succeeds. These are the values
                        // ui() decrypts on the next launch.
                        PreferencesProviderUtils.putString(applicationContext, "def2", "img", DESUtil.des(phone, "DES_KEY_PLACEHOLDER", Cipher.ENCRYPT_MODE))
                        PreferencesProviderUtils.putString(applicationContext, "def2", "img2", DESUtil.des(password, "DES_KEY_PLACEHOLDER", Cipher.ENCRYPT_MODE))



                        UserApi.api
                                .getInfo(RequestBody.create("application/json".toMediaTypeOrNull(), JSONObject().apply {
                                    put("countryCode", 86)
                                    put("phoneNumber", phone)
                                    put("pureHoneNumber", phone)
                                    put("userId", it.userId)
                                }.toString()))
                    }
                    .withNext {
                        submit.loadingSuccessful()
                        logUtil.show("info" + Gsons.gson.toJson(it))
                        Application.application.userInfo = it
                        runOnUiThread { savePref("testla", "2121213213", "DEFAULT") }
                        // When a different phone logs in, the active device entries are blanked so
                        // the previous user's device is not carried over.
                        if (readPref("user.mobile") != phone) {
                            savePref("user.mobile", phone)
                            PreferencesProviderUtils.putString(applicationContext, "def2", "device.bssid", "")
                            PreferencesProviderUtils.putString(applicationContext, "def2", "device.name", "")
                        }
                        // Devices are kept per phone under suffixed keys. A non-blank bssid is
                        // copied into the active entries and passed to setupService, with a null
                        // name sent as empty.
                        val bssid = readPref("device.bssid_${phone}")
                        val deviceName = readPref("device.name_${phone}")
                        if (!bssid.isNullOrBlank()) {
                            PreferencesProviderUtils.putString(applicationContext, "def2", "device.bssid", bssid)
                            PreferencesProviderUtils.putString(applicationContext, "def2", "device.name", deviceName)
                            Application.application.setupService(deviceName ?: "", bssid)
                        }
                        // A null birth opens AccountActivity with fromLogin set. Otherwise the
                        // three RatebeltService ensure calls run before MainActivity opens. Either
                        // way this screen then finishes.
                        if (it.birth == null) {
                            startActivity(Intent(ctx, AccountActivity::class.java).putExtra("fromLogin", true))
                        } else {
                            RatebeltService.ensureMaxRate(ctx)
                            RatebeltService.ensureSections(ctx)
                            RatebeltService.ensureAerobics(ctx)
                            startActivity(Intent(ctx, MainActivity::class.java))
                        }
                        finish()
                    }
                    .error {
                        submit.loadingFailed()
                        // A timeout shows a fixed network message. Any other error shows its own
                        // message, or a fallback when the message is null.
                        if (it is SocketTimeoutException) {
                            showError("访问网络出现错误！")
                        } else {
                            showError(it.message ?: "网络错误！")
                        }
                    }
                    .subscribeOnMain {
                        addDisposable(it)
                    }
        }
        retrieve.setOnClickListener {
            startActivity(Intent(ctx, RetrieveActivity::class.java)
                    .putExtra("username", mobile.text()))
        }
        logon.setOnClickListener {
            // Request code 100 links this launch to afterLogon.
            startActivityForResult(Intent(ctx, LogonActivity::class.java)
                    .putExtra("username", mobile.text()), 100)
        }
    }

    /**
     * Fills the form with the username and password that LogonActivity returns, so the user can
     * submit straight away.
     */
    @ActivityResult(requestCode = 100)
    private fun afterLogon(data: Intent) {
        mobile.setText(data.getStringExtra("username"))
        password.setText(data.getStringExtra("password"))
    }

    override fun onBackPressed() {
        // With allowBack set, back closes the screen at once. Otherwise the first press shows a
        // hint and sets touchTime, and only a press within waitTime closes the screen. For
        // example, a second press 1500 ms later exits, while one 2500 ms later shows the hint
        // again.
        if (intent.getBooleanExtra("allowBack", false)) {
            finish()
        } else {
            val currentTime = System.currentTimeMillis()
            if (currentTime - touchTime >= waitTime) {
                ToastEx.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show()
                touchTime = currentTime
            } else {
                finish()
            }
        }
    }
}

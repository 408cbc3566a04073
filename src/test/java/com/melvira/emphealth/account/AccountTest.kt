/*
 * Robolectric tests that drive the app's account screens against the server reached through Host.
 * Each test makes its server users with Host.account or user, works the real screens by typing
 * into fields and clicking views, then checks the toasts, the screen Host.next reports, the def2
 * preferences and the server's copy of the profile. The helpers at the bottom wrap repeated steps,
 * and most of them read the latest toast or dialog, so each check has to follow its action before
 * another toast or dialog appears. Each test uses its own phone number, so server accounts of
 * different tests do not collide.
 */
package com.melvira.emphealth.account

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.dylan.dyn3rdparts.gallerypicker.ImageCropActivity
import com.dylan.dyn3rdparts.gallerypicker.ImageGridActivity
import com.dylan.uiparts.tabhost.TabHost
import com.google.gson.JsonObject
import com.melvira.emphealth.Host
import com.melvira.emphealth.IRatebeltService
import com.melvira.emphealth.IWatchService
import com.melvira.emphealth.R
import com.melvira.emphealth.service.RatebeltService
import com.melvira.emphealth.service.WatchService
import com.melvira.emphealth.ui.AccountActivity
import com.melvira.emphealth.ui.LoginActivity
import com.melvira.emphealth.ui.LogonActivity
import com.melvira.emphealth.ui.MainActivity
import com.melvira.emphealth.ui.RetrieveActivity
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.yunsean.dynkotlins.extensions.savePref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.util.Calendar

/** Issue 10: start and session, log in, register, reset password, profile, delete account, log out. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest {
    /**
     * A getter, so each use asks for the application of the running test instead of keeping one.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun startChecksTheSession() {
        // Host.account creates the user on the server and returns its token; storing the token
        // makes the launch below open main rather than login.
        val token = Host.account("13910100001", "secret1")
        Host.storeToken(token)
        val main = Host.launch() as MainActivity
        // Drops the screens main started at launch, so the later nextStartedActivity checks see
        // only what the back presses start.
        drain(main)
        // On a first launch the latest dialog is the privacy prompt, and pressing ok must dismiss
        // it.
        val privacy = ShadowDialog.getLatestDialog()
        assertTrue(privacy.isShowing)
        privacy.findViewById<View>(R.id.ok).performClick()
        assertFalse(privacy.isShowing)
        // After agreeing once, a second launch must show no further dialog, so the count of shown
        // dialogs stays the same.
        val shown = ShadowDialog.getShownDialogs().size
        drain(Host.launch() as MainActivity)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)

        // The first back press only shows a hint toast and leaves the app open.
        main.onBackPressed()
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        // Waits past the window of the first press, so the next press counts as a new first press
        // and starts nothing.
        Thread.sleep(2100)
        main.onBackPressed()
        assertEquals(null, shadowOf(main).nextStartedActivity)
        // A press inside the window of the previous press starts an intent with the home category.
        main.onBackPressed()
        assertTrue(shadowOf(main).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))

        // The token expires while the app is in the background; coming back sends the user to login.
        Host.call("PUT", "/s-user/api/v2/user/cancellation", """{"code":"","userName":"A13910100001","userPass":"secret1"}""", token)
        // Pausing and resuming makes main check its session; it must open login, clear userToken
        // and finish.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(main); callActivityOnResume(main) }
        assertTrue(Host.next(main) is LoginActivity)
        assertEquals("身份过期，请重新登录", toast())
        assertTrue(def2("userToken").isNullOrEmpty())
        assertTrue(main.isFinishing)
        // Without a token the splash opens the login screen.
        assertTrue(Host.launch() is LoginActivity)
    }

    @Test
    fun logInOpensMainWithProfileAndDevice() {
        val phone = "13910200001"
        // user gives the account a full profile, so login opens main rather than the profile
        // screen.
        val info = user(phone, "secret2", "1990-01-01")
        // Device settings are stored per phone, and after login they must show up under the
        // unsuffixed def2 keys checked below.
        app.savePref("device.name_$phone", "RecoveryPlusH1")
        app.savePref("device.bssid_$phone", "00:11:22:33:44:55")
        val main = logIn(Host.launch() as LoginActivity, phone, "secret2") as MainActivity
        assertFalse(def2("userToken").isNullOrEmpty())
        assertTrue(def2("userInfo")!!.contains("\"nickname\":\"$phone\""))
        // Both services were told the user (they keep its id) and given the user's device.
        assertEquals(info.get("userId").asLong, PreferencesProviderUtils.getLong(app, "def2", "mUserId", 0))
        assertEquals("RecoveryPlusH1", def2("device.name"))
        assertEquals("00:11:22:33:44:55", def2("device.bssid"))
        assertEquals(R.drawable.tabheart, shadowOf(main.findViewById<ImageView>(R.id.tab_sport2).drawable).createdFromResId)
    }

    @Test
    fun logInRejectsBadInput() {
        val phone = "13910200002"
        // Only an account with no profile, which is enough because no login in this test succeeds.
        Host.account(phone, "secret2")
        val login = Host.launch() as LoginActivity
        // A ten-digit number is refused, and logIn returns null because the login screen stays
        // open.
        assertEquals(null, logIn(login, "1391020000", "secret2"))
        assertEquals("请输入正确的手机号码！", toast())
        assertEquals(null, logIn(login, phone, ""))
        assertEquals("请输入密码！", toast())
        // A well-formed but wrong password also fails, and no token is stored.
        assertEquals(null, logIn(login, phone, "wrong22"))
        assertEquals("密码错误", toast())
        assertFalse(login.isFinishing)
        assertTrue(def2("userToken").isNullOrEmpty())
    }

    @Test
    fun registerReturnsToLoginFilled() {
        val phone = "13910300001"
        val login = Host.launch() as LoginActivity
        // The number typed on login is carried over to the register screen.
        login.findViewById<EditText>(R.id.mobile).setText(phone)
        login.findViewById<View>(R.id.logon).performClick()
        val logon = Host.next(login) as LogonActivity
        assertEquals(phone, text(logon, R.id.mobile))
        // Sending the code fills the captcha field by itself, so the test only waits until it
        // holds six characters.
        logon.findViewById<View>(R.id.sendCaptcha).performClick()
        assertTrue(Host.idleUntil { text(logon, R.id.captcha).length == 6 })
        logon.findViewById<EditText>(R.id.password).setText("secret3")
        // Ticks the agreement box, which registration requires.
        logon.findViewById<CheckBox>(R.id.checkbox).performClick()
        logon.findViewById<View>(R.id.submit).performClick()
        assertTrue(Host.idleUntil { logon.isFinishing })
        assertEquals("用户注册成功！", toast())
        // Robolectric does not deliver activity results by itself. Passing the register screen's
        // result to login is what fills login's phone and password fields.
        shadowOf(login).receiveResult(logon.intent, shadowOf(logon).resultCode, shadowOf(logon).resultIntent)
        assertEquals(phone, text(login, R.id.mobile))
        assertEquals("secret3", text(login, R.id.password))
        // A fresh account has no profile, so its first login opens the profile screen instead of
        // main.
        assertTrue(logIn(login, phone, "secret3") is AccountActivity)
    }

    @Test
    fun registerNeedsEachCondition() {
        val login = Host.launch() as LoginActivity
        login.findViewById<View>(R.id.logon).performClick()
        val logon = Host.next(login) as LogonActivity
        // Sets all three fields and the box, submits, runs the main looper and returns the latest
        // toast. Each call overwrites what earlier calls typed.
        fun submit(phone: String, code: String, password: String, agree: Boolean): String? {
            logon.findViewById<EditText>(R.id.mobile).setText(phone)
            logon.findViewById<EditText>(R.id.captcha).setText(code)
            logon.findViewById<EditText>(R.id.password).setText(password)
            logon.findViewById<CheckBox>(R.id.checkbox).isChecked = agree
            logon.findViewById<View>(R.id.submit).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            return toast()
        }
        // Asking for a code with a ten-digit number is refused with the same phone error that
        // submitting gives.
        logon.findViewById<EditText>(R.id.mobile).setText("1391030000")
        logon.findViewById<View>(R.id.sendCaptcha).performClick()
        assertEquals("请输入正确的手机号码！", toast())
        // Each call breaks exactly one condition and keeps the others valid, so each toast belongs
        // to that condition; secre has five characters, one under the minimum of six.
        assertEquals("请输入正确的手机号码！", submit("1391030000", "123456", "secret3", true))
        assertEquals("请输入验证码！", submit("13910300002", "", "secret3", true))
        assertEquals("密码长度不能小于6位！", submit("13910300002", "123456", "secre", true))
        assertEquals("同意《用户服务协议》才能注册！", submit("13910300002", "123456", "secret3", false))
        assertFalse(logon.isFinishing)
        // The server still has no such user, so none of the failed submits registered one.
        assertEquals("用户不存在", Host.call("POST", "/s-user/api/v2/user/login", """{"code":"","userName":"A13910300002","userPass":"secret3"}""").get("msg").asString)
    }

    @Test
    fun resetPasswordWithCode() {
        val phone = "13910400001"
        // A full profile, so the final login with the new password opens main.
        user(phone, "oldpass4", "1990-01-01")
        val login = Host.launch() as LoginActivity
        val retrieve = openRetrieve(login, phone)
        // Unlike registration, the reset screen leaves the captcha empty after sending, so the
        // code is read from the server through code.
        retrieve.findViewById<View>(R.id.sendCaptcha).performClick()
        assertTrue(Host.idleUntil { toast() == "验证码已发送，请查收短信！" })
        assertEquals("", text(retrieve, R.id.captcha))
        fill(retrieve, code(phone), "newpass4", "newpass4")
        // A correct code and two matching passwords close the reset screen.
        assertTrue(Host.idleUntil { retrieve.isFinishing })
        assertEquals("重置密码成功，请使用新密码登录！", toast())
        // The old password no longer works; logIn reuses the same login screen, which stayed open.
        assertEquals(null, logIn(login, phone, "oldpass4"))
        assertEquals("密码错误", toast())
        assertTrue(logIn(login, phone, "newpass4") is MainActivity)
    }

    @Test
    fun resetPasswordNeedsTheSamePasswordTwice() {
        val phone = "13910400002"
        Host.account(phone, "oldpass4")
        val retrieve = openRetrieve(Host.launch() as LoginActivity, phone)
        // The passwords differ, so the screen must refuse. The old password still logging in on
        // the server (code 200) shows nothing was reset.
        fill(retrieve, code(phone), "newpass4", "newpass5")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("两次输入的密码不一致！", toast())
        assertFalse(retrieve.isFinishing)
        assertEquals(200, Host.call("POST", "/s-user/api/v2/user/login", """{"code":"","userName":"A$phone","userPass":"oldpass4"}""").get("code").asInt)
    }

    @Test
    fun editProfileWithAvatarAfterFirstLogin() {
        val phone = "13910500001"
        // An account without a profile, so login opens the profile screen.
        Host.account(phone, "secret5")
        // With rate.max.auto set, saving the profile must compute rate.max from the age (checked
        // below).
        app.savePref("rate.max.auto", "true")
        val account = logIn(Host.launch() as LoginActivity, phone, "secret5") as AccountActivity

        val photo = File(app.cacheDir, "photo.png")
        // Writes a 200×200 solid blue PNG into the cache for the picker to offer.
        photo.outputStream().use { Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // path lives in the companion because Robolectric creates the provider instance itself; it
        // must be set before the grid queries it.
        Photos.path = photo.absolutePath
        // Registers Photos under the MediaStore authority, so the gallery grid lists this one
        // image only.
        Robolectric.setupContentProvider(Photos::class.java, MediaStore.AUTHORITY)
        account.findViewById<View>(R.id.pickImage).performClick()
        // The avatar dialog offers a source, and album opens the image grid.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.album).performClick()
        val grid = Host.next(account) as ImageGridActivity
        // Finds the first GridView under the grid screen's decor view; clicking item 0 picks the
        // only photo and opens the crop screen.
        find<GridView>(grid.window.decorView) { true }!!.run { performItemClick(null, 0, 0) }
        val crop = Host.next(grid) as ImageCropActivity
        // The crop screen's confirm button is found by its text and pressed.
        find<TextView>(crop.window.decorView) { it.text == "完成" }!!.performClick()
        // Results are passed back by hand in reverse order of opening: crop to grid, then grid to
        // the profile screen.
        shadowOf(grid).receiveResult(crop.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        shadowOf(account).receiveResult(grid.intent, shadowOf(grid).resultCode, shadowOf(grid).resultIntent)
        // Receiving the picture shows a waiting dialog, and the test waits until it closes before
        // editing.
        val wait = ShadowDialog.getLatestDialog()
        assertTrue(Host.idleUntil { !wait.isShowing })

        account.findViewById<EditText>(R.id.nickname).setText("Runner")
        account.findViewById<RadioButton>(R.id.female).performClick()
        account.findViewById<View>(R.id.birthdayPanel).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // DatePicker months count from 0, so 5 is June and the field must show 1985-06-15.
            updateDate(1985, 5, 15)
            getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1985-06-15", text(account, R.id.birthday))
        account.findViewById<EditText>(R.id.stature).setText("165")
        account.findViewById<EditText>(R.id.weight).setText("55.5")
        account.findViewById<EditText>(R.id.sbp).setText("118")
        account.findViewById<EditText>(R.id.dbp).setText("76")
        account.findViewById<View>(R.id.submit).performClick()
        // A complete profile saves without a confirm dialog and closes the screen.
        assertTrue(Host.idleUntil { account.isFinishing })
        assertEquals("设置个人信息成功！", toast())

        val info = info(phone, "secret5")
        assertEquals("Runner", info.get("nickname").asString)
        assertEquals("女", info.get("sex").asString)
        assertEquals("1985-06-15", info.get("birth").asString)
        assertEquals(listOf(165, 118, 76), listOf("height", "sbp", "dbp").map { info.get(it).asInt })
        assertEquals(55.5, info.get("weight").asDouble, 0.0)
        // Downloads the avatar from the URL the server stored; its first two bytes must be FF D8,
        // the JPEG start-of-image marker, although a PNG was picked.
        val avatar = URL(info.get("headUrl").asString).readBytes()
        assertEquals(listOf(0xFF, 0xD8), avatar.take(2).map { it.toInt() and 0xFF })
        val now = Calendar.getInstance()
        // Age in full years today: in a year Y it is Y - 1985 - 1 before 15 June and Y - 1985 from
        // that day on.
        val age = now.get(Calendar.YEAR) - 1985 - if (now.get(Calendar.DAY_OF_YEAR) < Calendar.getInstance().apply { set(now.get(Calendar.YEAR), 5, 15) }.get(Calendar.DAY_OF_YEAR)) 1 else 0
        // rate.max is 206 - 0.88 × age cut to an int; for example age 38 gives 206 - 33.44 =
        // 172.56, stored as 172.
        assertEquals((206.0 - age * 0.88).toInt(), PreferencesProviderUtils.getInt(app, "def2", "rate.max", -1))

        // After saving, the profile screen opens main.
        val main = Host.next(account) as MainActivity
        // Tab 4 is the self tab, which must show the new nickname.
        main.findViewById<TabHost>(R.id.tabhost).currentTab = 4
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Runner", text(main, R.id.nickname))
    }

    @Test
    fun profileAsksBeforeSavingIncompleteOrLeavingEdited() {
        val phone = "13910500002"
        // The full profile sets a height of 170, which the cancelled save below must leave in
        // place.
        user(phone, "secret5", "1990-01-01")
        var account = profile(phone, "secret5")
        account.findViewById<EditText>(R.id.nickname).setText("Walker")
        // Back with an unsaved edit asks whether to save; ok saves and closes the screen.
        account.onBackPressed()
        assertEquals("个人信息已修改，是否保存？", confirm(R.id.ok))
        assertTrue(Host.idleUntil { account.isFinishing })
        assertEquals("Walker", info(phone, "secret5").get("nickname").asString)

        // The token is still stored, so profile goes straight to main and then to the self tab.
        account = profile(phone, "secret5")
        // An empty height makes the profile incomplete; cancel keeps the server's 170 and leaves
        // the screen open.
        account.findViewById<EditText>(R.id.stature).setText("")
        account.findViewById<View>(R.id.submit).performClick()
        assertEquals("您的个人信息不完善，是否继续提交保存？", confirm(R.id.cancel))
        assertEquals(170, info(phone, "secret5").get("height").asInt)
        // Confirming saves anyway: the empty height is stored as 0, and the earlier nickname
        // stays.
        account.findViewById<View>(R.id.submit).performClick()
        confirm(R.id.ok)
        assertTrue(Host.idleUntil { account.isFinishing })
        val info = info(phone, "secret5")
        assertEquals(0, info.get("height").asInt)
        assertEquals("Walker", info.get("nickname").asString)
    }

    @Test
    fun cancelledBirthdayPickerStillLetsTheIncompleteProfileSubmit() {
        val phone = "13910500003"
        Host.account(phone, "secret5")
        val account = logIn(Host.launch() as LoginActivity, phone, "secret5") as AccountActivity
        account.findViewById<View>(R.id.birthdayPanel).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).cancel()
        account.findViewById<View>(R.id.submit).performClick()
        // Even with the picker cancelled, confirming the incomplete submit saves, and the birth
        // stored is today's date.
        assertEquals("您的个人信息不完善，是否继续提交保存？", confirm(R.id.ok))
        assertTrue(Host.idleUntil { account.isFinishing })
        assertEquals(java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Date()), info(phone, "secret5").get("birth").asString)
    }

    @Test
    fun deleteAccountReturnsToLogin() {
        val phone = "13910600001"
        user(phone, "secret6", "1990-01-01")
        val account = profile(phone, "secret6")
        // The delete dialog opens with the user's phone filled in, so only the password needs
        // typing.
        val dialog = deleteDialog(account)
        assertEquals(phone, text(dialog, R.id.mobile))
        dialog.findViewById<EditText>(R.id.password).setText("secret6")
        dialog.findViewById<View>(R.id.ok).performClick()
        // Deleting opens login, clears the token, and afterwards the server no longer knows the
        // user.
        val login = Host.next(account) as LoginActivity
        assertEquals("注销成功！", toast())
        assertTrue(def2("userToken").isNullOrEmpty())
        assertEquals(null, logIn(login, phone, "secret6"))
        assertEquals("用户不存在", toast())
    }

    @Test
    fun deleteAccountChecksPhoneAndPassword() {
        val phone = "13910600002"
        user(phone, "secret6", "1990-01-01")
        val account = profile(phone, "secret6")
        val dialog = deleteDialog(account)
        // Fills both dialog fields, presses ok and returns the latest toast. The condition never
        // holds, so idleUntil just runs pending work until its limit of 2 is used up.
        fun ok(phone: String, password: String): String? {
            dialog.findViewById<EditText>(R.id.mobile).setText(phone)
            dialog.findViewById<EditText>(R.id.password).setText(password)
            dialog.findViewById<View>(R.id.ok).performClick()
            Host.idleUntil(2) { false }
            return toast()
        }
        assertEquals("请输入正确的手机号码！", ok("1391060000", "secret6"))
        assertEquals("请输入密码！", ok(phone, ""))
        // A wrong password gives a different message than on the login screen, and the account
        // survives.
        assertEquals("手机号或密码错误", ok(phone, "wrong66"))
        assertFalse(account.isFinishing)
        // The user still exists; the nickname the server gave at registration is the phone number.
        assertEquals(phone, info(phone, "secret6").get("nickname").asString)
    }

    @Test
    fun logOutFromSelfTab() {
        val phone = "13910700001"
        user(phone, "secret7", "1990-01-01")
        app.savePref("device.name_$phone", "RecoveryPlusH1")
        app.savePref("device.bssid_$phone", "00:11:22:33:44:77")
        val main = logIn(Host.launch() as LoginActivity, phone, "secret7") as MainActivity
        drain(main)
        // Binds both device services through Host and wraps their binders in the AIDL client
        // stubs, so their state can be queried.
        val belt = IRatebeltService.Stub.asInterface(Host.bind(RatebeltService::class.java))
        val watch = IWatchService.Stub.asInterface(Host.bind(WatchService::class.java))
        // Before logout the belt service has a device set.
        assertFalse(belt.lastError() == "未设置设备")
        main.findViewById<TabHost>(R.id.tabhost).currentTab = 4
        shadowOf(Looper.getMainLooper()).idle()
        // Logout opens login, finishes main, and clears the token, the copied device keys and the
        // user id. The id is read with default -1, so 0 means a 0 was written.
        main.findViewById<View>(R.id.logout).performClick()
        assertTrue(Host.next(main) is LoginActivity)
        assertTrue(main.isFinishing)
        assertTrue(def2("userToken").isNullOrEmpty())
        assertEquals("", def2("device.name"))
        assertEquals("", def2("device.bssid"))
        assertEquals(0L, PreferencesProviderUtils.getLong(app, "def2", "mUserId", -1))
        // Both services drop the device: the belt reports no device, and both report -1 for their
        // connection.
        assertEquals("未设置设备", belt.lastError())
        assertEquals(-1, belt.isConnected())
        assertEquals(-1, watch.isConnected())
    }

    /** The device's media store: one image, the test's photo. */
    class Photos : ContentProvider() {
        companion object { var path = "" }
        override fun onCreate() = true
        /**
         * Every query returns the same single row with the DATA column set to path, whatever its
         * URI, projection or filter.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(path)) }
        override fun getType(uri: Uri): String? = null
        /**
         * Writes are ignored: insert returns no URI, and delete and update report 0 rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /**
     * Reads a string from the def2 preferences, with the empty string for a missing key; this is
     * why the checks use isNullOrEmpty or compare with "".
     */
    private fun def2(key: String) = PreferencesProviderUtils.getString(app, "def2", key, "")

    /**
     * Prefers the text view with id text inside a custom toast layout and falls back to the plain
     * toast text; gives null when no toast was shown.
     */
    private fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.text)?.text?.toString()
        ?: ShadowToast.getTextOfLatestToast()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun text(dialog: Dialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()

    /** Throws away the screens that [activity] started (the Bluetooth request of the main screen). */
    private fun drain(activity: Activity) {
        // Each nextStartedActivity call removes one started intent, so the loop empties the queue.
        while (shadowOf(activity).nextStartedActivity != null) Unit
    }

    /** Registers [phone] with a full profile on the server; returns the profile. */
    private fun user(phone: String, password: String, birth: String): JsonObject {
        val token = Host.account(phone, password)
        // The profile is read before the update, so the returned object holds ids such as userId
        // and userInfoId, but not the values written next.
        val info = Host.call("POST", "/s-xcx/api/v4/app/checkWxInfo", """{"phoneNumber":"$phone"}""", token).getAsJsonObject("data")
        // Writes birth, sex, height 170, weight 65 and pressure 120/80. With a profile like this,
        // login opens main in these tests.
        Host.call("PUT", "/s-xcx/api/v3/ex/info/updUserInfo", """{"birth":"$birth","sex":"男","height":170,"weight":65.0,"sbp":120,"dbp":80,"userInfoId":${info.get("userInfoId")}}""", token)
        return info
    }

    private fun info(phone: String, password: String): JsonObject {
        // Logs in afresh on the server, apart from the app's stored token, and returns the
        // server's current profile.
        val token = Host.call("POST", "/s-user/api/v2/user/login", """{"code":"","userName":"A$phone","userPass":"$password"}""")
            .getAsJsonObject("data").get("token").asString
        return Host.call("POST", "/s-xcx/api/v4/app/checkWxInfo", """{"phoneNumber":"$phone"}""", token).getAsJsonObject("data")
    }

    /** The code that the server sent to [phone] by SMS. */
    private fun code(phone: String) = Host.call("GET", "/s-user/api/v2/user/getCode?userName=A$phone").get("data").asString

    /** Logs in on [login]; returns the screen opened, or null when the login screen stays. */
    private fun logIn(login: LoginActivity, phone: String, password: String): Activity? {
        login.findViewById<EditText>(R.id.mobile).setText(phone)
        login.findViewById<EditText>(R.id.password).setText(password)
        // Counts toasts before submitting, so any new toast, such as an error, ends the wait just
        // as the screen finishing does.
        val toasts = ShadowToast.shownToastCount()
        login.findViewById<View>(R.id.submit).performClick()
        Host.idleUntil { login.isFinishing || ShadowToast.shownToastCount() > toasts }
        return if (login.isFinishing) Host.next(login) else null
    }

    private fun openRetrieve(login: LoginActivity, phone: String): RetrieveActivity {
        login.findViewById<EditText>(R.id.mobile).setText(phone)
        login.findViewById<View>(R.id.retrieve).performClick()
        // The phone typed on login must be carried over to the reset screen.
        return (Host.next(login) as RetrieveActivity).also { assertEquals(phone, text(it, R.id.mobile)) }
    }

    private fun fill(retrieve: RetrieveActivity, code: String, password: String, again: String) {
        retrieve.findViewById<EditText>(R.id.captcha).setText(code)
        retrieve.findViewById<EditText>(R.id.newPwd).setText(password)
        retrieve.findViewById<EditText>(R.id.rePwd).setText(again)
        // Submits without running the looper; callers idle or wait themselves.
        retrieve.findViewById<View>(R.id.submit).performClick()
    }

    /** Logs the user of a full profile in and opens the profile from the self tab. */
    private fun profile(phone: String, password: String): AccountActivity {
        // With a token already stored, launch opens main directly. Otherwise it logs in, which
        // must reach main, so the user needs a full profile.
        val main = Host.launch().let { if (it is LoginActivity) logIn(it, phone, password) else it } as MainActivity
        drain(main)
        main.findViewById<TabHost>(R.id.tabhost).currentTab = 4
        shadowOf(Looper.getMainLooper()).idle()
        // Clicking the nickname on the self tab opens the profile screen.
        main.findViewById<View>(R.id.nickname).performClick()
        return Host.next(main) as AccountActivity
    }

    /** Reads the confirm dialog's question and presses [button]. */
    private fun confirm(button: Int): String {
        // Uses the latest dialog, so call this right after the action that opens the confirm
        // dialog.
        val dialog = ShadowDialog.getLatestDialog()
        val question = text(dialog, R.id.content)
        dialog.findViewById<View>(button).performClick()
        return question
    }

    private fun deleteDialog(account: AccountActivity): Dialog {
        // The delete dialog opens from the title bar's right button, whose id comes from the
        // uiparts library's resources.
        account.findViewById<View>(com.dylan.uiparts.R.id.titlebar_right).performClick()
        return ShadowDialog.getLatestDialog()
    }

    private fun <V : View> find(view: View, type: Class<V>, match: (V) -> Boolean): V? {
        // Depth first, parent before children: returns the first view of the given type that match
        // accepts, or null when none does.
        if (type.isInstance(view) && match(type.cast(view)!!)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type, match)?.let { return it }
        return null
    }

    /**
     * Reified overload, so callers give the view type only as the type argument.
     */
    private inline fun <reified V : View> find(view: View, noinline match: (V) -> Boolean) = find(view, V::class.java, match)
}

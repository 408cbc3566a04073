package com.melvira.emphealth

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melvira.emphealth.ui.LoginActivity
import com.melvira.emphealth.ui.MainActivity
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.yunsean.dynkotlins.extensions.savePref
import devices.Watch
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ApiServer
import java.io.File
import java.net.BindException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * The host's part, for the start and the tests: the server replacement on this machine at the
 * address that surefire gives BaseApi's setting (emphealth.server), the launcher activity started
 * as Android starts it, and each screen reached drawn to target/screens.
 */
object Host {
    private val url: String = System.getProperty("emphealth.server")

    init {
        try {
            ApiServer.start(URL(url).port)
        } catch (e: BindException) {
            // Another sandbox of this run started it already.
        }
    }

    /** Calls the server as the app does and returns the envelope's data. */
    fun call(method: String, path: String, body: String? = null, token: String? = null): JsonObject {
        val connection = URL(URL(url), path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("token", it) }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return connection.inputStream.use { JsonParser.parseString(it.reader().readText()).asJsonObject }
    }

    /** Registers a user with a code from the server and logs in; returns the token. */
    fun account(phone: String, password: String): String {
        val code = call("GET", "/s-user/api/v2/user/getCode?userName=A$phone").get("data").asString
        val user = """{"code":"$code","userName":"A$phone","userPass":"$password"}"""
        call("POST", "/s-user/api/v2/user/register", user)
        return call("POST", "/s-user/api/v2/user/login", user).getAsJsonObject("data").get("token").asString
    }

    /** A registered user's token and id. */
    fun user(phone: String): Pair<String, Long> {
        val token = account(phone, "secret1")
        val login = call("POST", "/s-user/api/v2/user/login", """{"code":"","userName":"A$phone","userPass":"secret1"}""")
        return token to login.getAsJsonObject("data").get("userId").asLong
    }

    /** Binds [service] as the app's screens do and returns its binder. */
    fun bind(service: Class<*>): IBinder {
        var bound: IBinder? = null
        val app = RuntimeEnvironment.getApplication()
        app.bindService(Intent(app, service), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) { bound = binder }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }, Context.BIND_AUTO_CREATE)
        check(idleUntil { bound != null })
        return bound!!
    }

    fun storeToken(token: String) =
        PreferencesProviderUtils.putString(RuntimeEnvironment.getApplication(), "def2", "userToken", token)

    /** Runs the main looper and the app's background work until [done] or the time runs out. */
    fun idleUntil(seconds: Long = 10, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds)
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Follows the activity that [from] started and brings it up. */
    fun next(from: Activity): Activity? {
        var intent = shadowOf(from).nextStartedActivity
        if (intent == null && idleUntil { shadowOf(from).peekNextStartedActivity() != null }) intent = shadowOf(from).nextStartedActivity
        intent ?: return null
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get().also { screen(it) }
    }

    /** Starts the manifest's launcher activity and returns the screen that the splash opens. */
    fun launch(): Activity? {
        val intent = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(type, intent).setup().get()
        screen(splash)
        return next(splash)
    }

    /** Logs in as [phone] with the password "secret1" on the login screen that the launcher opens; returns the main screen. */
    fun logIn(phone: String): MainActivity {
        val login = launch() as LoginActivity
        login.findViewById<EditText>(R.id.mobile).setText(phone)
        login.findViewById<EditText>(R.id.password).setText("secret1")
        login.findViewById<View>(R.id.submit).performClick()
        return next(login) as MainActivity
    }

    /** Logs in as [phone], a user whose [watch] was bound on an earlier run, and waits until the main screen shows it connected. */
    fun logInWithWatch(phone: String, watch: Watch): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        app.savePref("device.name_$phone", "EPS68")
        app.savePref("device.bssid_$phone", watch.address)
        watch.powerOn()
        return logIn(phone).also { main -> assertTrue(idleUntil(20) { main.findViewById<TextView>(R.id.deviceStatus).text == "已连接" }) }
    }

    /** Draws the screen of [activity] to target/screens/<name>.png. */
    fun screen(activity: Activity) {
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        File("target/screens/${activity.javaClass.simpleName}.png").outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}

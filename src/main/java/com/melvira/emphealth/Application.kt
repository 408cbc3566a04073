/*
 * Holds the process-wide Application singleton and caches the login token and user profile in
 * preferences. It also keeps two bound service interfaces in step with that login. onCreate
 * publishes the instance and binds both services. Each connection callback, and every userInfo
 * assignment, pushes the current user id and token to whichever services are connected. Until a
 * connection arrives the service fields are null, so setup calls made earlier do nothing or report
 * failure.
 */
package com.melvira.emphealth

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.content.res.Resources
import android.os.IBinder
import android.os.Process
import android.util.Log
import android.view.Gravity
import com.melvira.emphealth.api.Gsons
import com.melvira.emphealth.model.UserInfo
import com.melvira.emphealth.service.RatebeltService
import com.melvira.emphealth.service.WatchService
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import org.litepal.LitePal

class Application : com.dylan.common.application.Application() {
    companion object {
        /**
         * Assigned in onCreate, so reading it before then throws because it is lateinit.
         */
        lateinit var application: Application
            private set
    }

    private var beltService: IRatebeltService? = null
    private var watchService: IWatchService? = null

    /**
     * Read lazily from the "def2" preferences with an empty default, and every assignment is
     * written through. While the cached value is null, the getter reads storage again.
     */
    var userToken: String? = null
        get() {
            if (field == null) {
                field = PreferencesProviderUtils.getString(applicationContext, "def2", "userToken", "")
            }
            return field
        }
        set(value) {
            field = value
            PreferencesProviderUtils.putString(applicationContext, "def2", "userToken", value)
        }

    var userInfo: UserInfo? = null
        get() {
            if (field == null) {
                // A missing string skips parsing, and a failed or null parse falls back to a fresh
                // UserInfo, so the getter normally yields a non-null profile.
                field = PreferencesProviderUtils.getString(applicationContext, "def2", "userInfo", "")?.run {
                    try {
                        Gsons.gson.fromJson(this, UserInfo::class.java)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                } ?: UserInfo()
            }
            return field
        }
        set(value) {
            field = value
            val sp = Gsons.gson.toJson(value)
            Log.e("process","Savesp pid is ${Process.myPid()}")
            PreferencesProviderUtils.putString(applicationContext, "def2", "userInfo", sp)
            // Sends the token currently held, so assign userToken before userInfo if the services
            // should get the new one. A null profile sends id 0.
            beltService?.logined(value?.userId ?: 0L, userToken ?: "")
            watchService?.logined(value?.userId ?: 0L, userToken ?: "")
        }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        setToastGravity(Gravity.CENTER)
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        val pid = Process.myPid()
        Log.e("process","MyApplication onCreate")
        Log.e("process","MyApplication pid is $pid")
        LitePal.initialize(this)
        // Binding is asynchronous, so the connection callbacks below fill in the service fields
        // later.
        bindService(Intent(this, RatebeltService::class.java), beltServiceConnection, Context.BIND_AUTO_CREATE)
        bindService(Intent(this, WatchService::class.java), watchServiceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Initialised when the Application is constructed, so it already exists when onCreate binds
     * with it.
     */
    private val beltServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            beltService = try {
                IRatebeltService.Stub.asInterface(service)
            } catch (_: Exception) {
                null
            }
            // Replays the stored login on each connection, since any logined call made while
            // disconnected was skipped.
            beltService?.logined(userInfo?.userId ?: 0L, userToken ?: "")
        }

        override fun onServiceDisconnected(className: ComponentName) {
            beltService = null
        }
    }

    private val watchServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            watchService = try {
                IWatchService.Stub.asInterface(service)
            } catch (_: Exception) {
                null
            }
            watchService?.logined(userInfo?.userId ?: 0L, userToken ?: "")
        }

        override fun onServiceDisconnected(className: ComponentName) {
            watchService = null
        }
    }

    override fun getResources(): Resources {
        // 禁止应用随系统字体自适应
        val res = super.getResources()
        if (res != null) {
            val config: Configuration = res.configuration
            // Only rewrites the configuration when the scale differs, so later calls return the
            // resources untouched.
            if (config.fontScale != 1f) {
                config.fontScale = 1f
                res.updateConfiguration(config, res.displayMetrics)
            }
        }
        return res
    }

    fun setupService(name: String, bssid: String): Boolean {
        // Short-circuits: the watch service is set up only after the belt service returns true. A
        // missing connection on either side gives false.
        if (beltService?.setup(name, bssid) == true) {
            if (watchService?.setup(name, bssid) == true) {
                return true
            }
        }
        return false
    }

    fun setupAerobics(min: Int, max: Int, voice: Boolean) {
        // Does nothing while the belt service is not connected.
        beltService?.aerobics(min, max, voice)
    }
}

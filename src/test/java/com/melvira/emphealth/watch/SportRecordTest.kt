package com.melvira.emphealth.watch

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.amap.api.maps.MapView
import com.melvira.emphealth.Host
import com.melvira.emphealth.R
import com.melvira.emphealth.location.LocationService
import com.melvira.emphealth.service.WatchService
import com.melvira.emphealth.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Job 29: a workout recorded from the centre button, uploaded and opened in its details. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SportRecordTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val locations = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    private var token = ""
    private var started = 0L

    private fun openSport(phone: String): SportActivity {
        token = Host.account(phone, "secret1")
        Host.storeToken(token)
        val main = Host.launch() as MainActivity
        main.findViewById<View>(R.id.tab_sport2).performClick()
        return Host.next(main) as SportActivity
    }

    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.text)?.text.toString()

    private fun stored() = Host.call("POST", "/s-motion/api/v6/findMotionByPager", """{"current":1}""", token)
        .getAsJsonObject("data").getAsJsonArray("records")

    private fun text(screen: android.app.Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /** The recording service's ticker reposts itself at once, so time is moved on by hand and the queue run a task at a time. */
    private fun step(seconds: Long) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
        repeat(40) { shadowOf(Looper.getMainLooper()).runOneTask() }
    }

    /** Starts the countdown and the service that startService asked for; returns the watch service's binder. */
    private fun start(sport: SportActivity): WatchService.CoreServiceStub {
        sport.findViewById<View>(R.id.asStartExercise).performClick()
        val recording: () -> Intent? = { shadowOf(app).allStartedServices.firstOrNull { it.component?.className == LocationService::class.java.name } }
        assertTrue(Host.idleUntil { recording() != null })
        var watch: WatchService.CoreServiceStub? = null
        app.bindService(Intent(app, WatchService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) { watch = service as WatchService.CoreServiceStub }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }, Context.BIND_AUTO_CREATE)
        // As the system starts it; the controller's startCommand would idle the main looper, which never empties while the ticker runs.
        val intent = recording()
        Robolectric.buildService(LocationService::class.java, intent).create().get().onStartCommand(intent, 0, 1)
        started = System.currentTimeMillis()
        step(0)
        // The service binds the watch and then itself with one connection; Robolectric keeps only the last binding of a
        // connection and so never connects the watch: hand the connection the watch's binder as Android does.
        shadowOf(app).boundServiceConnections.filter { it.javaClass.name.startsWith(LocationService::class.java.name) }
            .forEach { it.onServiceConnected(ComponentName(app, WatchService::class.java), watch) }
        return watch!!
    }

    /** [fixes] GPS fixes 2 s and about 11 m apart at 5 m/s; every fifth one a pulse and a step count from the watch. */
    private fun walk(watch: WatchService.CoreServiceStub, fixes: Int, steps: Int = 20) {
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        for (i in 0 until fixes) {
            val fix = Location(LocationManager.GPS_PROVIDER)
            fix.latitude = 30.0 + i * 0.0001
            fix.longitude = 120.0
            fix.altitude = 10.0 + i
            fix.speed = 5f
            fix.accuracy = 5f
            fix.time = System.currentTimeMillis()
            fix.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
            if (i % 5 == 0) watch.callCallback {
                it.onPulseData(100 + i, 120, 80)
                it.onStepData(1000 + i * steps, 0, 50000 + i * 100)
            }
            step(2)
        }
    }

    @Test
    fun recordsUploadsAndOpensDetails() {
        shadowOf(app).grantPermissions(*locations)
        val sport = openSport("13915000001")
        val watch = start(sport)
        walk(watch, 31)
        assertEquals("0.33", text(sport, R.id.asDistanceTv))
        assertEquals("3\"20'", text(sport, R.id.as_speed_tv))
        assertEquals("130", text(sport, R.id.as_hr_tv))
        assertEquals("600", text(sport, R.id.as_steps_tv))
        assertEquals("3.00", text(sport, R.id.as_calorie_tv))
        assertEquals("00:01:02", text(sport, R.id.as_time_tv))
        val map = sport.findViewById<MapView>(R.id.sport_map)
        val picture = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888).also { map.draw(Canvas(it)) }
        assertTrue((0 until map.height).any { y -> (0 until map.width).any { x -> picture.getPixel(x, y) == Color.YELLOW } })

        while (shadowOf(sport).nextStartedActivity != null) Unit // requests made earlier (Bluetooth on)
        // The workout's length is taken from the wall clock, which the looper's clock does not move: a minute passes.
        Thread.sleep(maxOf(0, started + 61_000 - System.currentTimeMillis()))
        sport.findViewById<View>(R.id.asStopExerciseBtn).performClick()
        val details = Host.next(sport) as SportDetailsActivity
        val workout = stored()[0].asJsonObject.getAsJsonArray("motionInfos")[0].asJsonObject
        assertEquals(330, workout.get("distance").asInt)
        assertEquals(600, workout.get("steps").asInt)
        assertEquals(115, workout.get("avgHeart").asInt)
        assertTrue(workout.get("motionDuration").asInt >= 60)
        assertTrue(Host.idleUntil { text(details, R.id.asdStepTv) == "600" })
        assertEquals("0.33", text(details, R.id.asdDistanceTv))
    }

    @Test
    fun refusedPermissionWarnsAndShortWorkoutIsNotUploaded() {
        val sport = openSport("13915000002")
        sport.onRequestPermissionsResult(1001, locations, IntArray(locations.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("未获取到权限，将无法记录运动轨迹", toast())
        shadowOf(app).grantPermissions(*locations)
        val watch = start(sport)
        walk(watch, 12)
        sport.findViewById<View>(R.id.asStopExerciseBtn).performClick()
        assertTrue(Host.idleUntil { toast() == "运动数据无效" })
        assertEquals(0, stored().size())
    }
}

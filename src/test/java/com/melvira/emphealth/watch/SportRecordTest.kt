package com.melvira.emphealth.watch

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.amap.api.maps.MapView
import com.melvira.emphealth.Host
import com.melvira.emphealth.R
import com.melvira.emphealth.location.LocationService
import com.melvira.emphealth.ui.MainActivity
import devices.Watch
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

    /** Logs in as [phone]; with [watch], a user whose watch was bound on an earlier run, connected before the tab opens. */
    private fun openSport(phone: String, watch: Watch? = null): SportActivity {
        token = Host.account(phone, "secret1")
        val main = if (watch == null) {
            Host.storeToken(token)
            Host.launch() as MainActivity
        } else {
            Host.call("PUT", "/s-xcx/api/v3/ex/info/updUserInfo", """{"birth":"1990-05-01","sex":"男","height":175,"weight":70.5}""", token)
            Host.logInWithWatch(phone, watch)
        }
        main.findViewById<View>(R.id.tab_sport2).performClick()
        return Host.next(main) as SportActivity
    }

    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.text)?.text.toString()

    private fun stored() = Host.call("POST", "/s-motion/api/v6/findMotionByPager", """{"current":1}""", token)
        .getAsJsonObject("data").getAsJsonArray("records")

    private fun text(screen: android.app.Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /** The recording service's ticker reposts itself at once, so the looper never idles: time is moved on by hand in the watch's 40 ms ticks and the queue run a few tasks each. */
    private fun step(seconds: Long) {
        repeat(maxOf(1, seconds.toInt() * 25)) {
            if (seconds > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(40))
            repeat(10) { shadowOf(Looper.getMainLooper()).runOneTask() }
        }
    }

    /** Starts the countdown and then the service that startService asked for. */
    private fun start(sport: SportActivity) {
        sport.findViewById<View>(R.id.asStartExercise).performClick()
        val recording: () -> Intent? = { shadowOf(app).allStartedServices.firstOrNull { it.component?.className == LocationService::class.java.name } }
        assertTrue(Host.idleUntil { recording() != null })
        // The service binds the watch service and then itself with one connection. Its own binding gives no binder (onBind is
        // null), so Android leaves the connection to the watch; Robolectric would keep only the last binding: refuse that one.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, LocationService::class.java))
        // As the system starts it; the controller's startCommand would idle the main looper, which never empties while the ticker runs.
        val intent = recording()
        Robolectric.buildService(LocationService::class.java, intent).create().get().onStartCommand(intent, 0, 1)
        started = System.currentTimeMillis()
        step(0)
    }

    /** [fixes] GPS fixes 2 s and about 11 m apart at 5 m/s; meanwhile the watch, if any, sends its pulse and steps each second. */
    private fun walk(fixes: Int, watch: Watch? = null) {
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        for (i in 0 until fixes) {
            watch?.apply { pulse = 100 + i; steps = 1000 + 20 * i; calories = 50000 + 100 * i }
            val fix = Location(LocationManager.GPS_PROVIDER)
            fix.latitude = 30.0 + i * 0.0001
            fix.longitude = 120.0
            fix.altitude = 10.0 + i
            fix.speed = 5f
            fix.accuracy = 5f
            fix.time = System.currentTimeMillis()
            fix.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
            step(2)
        }
    }

    @Test
    fun recordsUploadsAndOpensDetails() {
        shadowOf(app).grantPermissions(*locations)
        val watch = Watch("C4:7F:51:00:15:01").apply { pulse = 100; steps = 1000; calories = 50000; unprompted = true }
        val sport = openSport("13915000001", watch)
        start(sport)
        walk(31, watch)
        assertEquals("0.333", text(sport, R.id.asDistanceTv))
        assertEquals("3\"20'", text(sport, R.id.as_speed_tv))
        assertEquals("130", text(sport, R.id.as_hr_tv))
        assertEquals("600", text(sport, R.id.as_steps_tv))
        assertEquals("3.00", text(sport, R.id.as_calorie_tv))
        assertTrue(text(sport, R.id.as_time_tv).startsWith("00:01:0")) // the looper's clock gains a few ms a step
        val map = sport.findViewById<MapView>(R.id.sport_map)
        val picture = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888).also { map.draw(Canvas(it)) }
        assertTrue((0 until map.height).any { y -> (0 until map.width).any { x -> picture.getPixel(x, y) == Color.YELLOW } })

        while (shadowOf(sport).nextStartedActivity != null) Unit // requests made earlier (Bluetooth on)
        // The workout's length is taken from the wall clock, which the looper's clock does not move: a minute passes.
        Thread.sleep(maxOf(0, started + 61_000 - System.currentTimeMillis()))
        sport.findViewById<View>(R.id.asStopExerciseBtn).performClick()
        val details = Host.next(sport) as SportDetailsActivity
        val workout = stored()[0].asJsonObject.getAsJsonArray("motionInfos")[0].asJsonObject
        assertEquals(333, workout.get("distance").asInt)
        assertEquals(600, workout.get("steps").asInt)
        // Each pulse twice (one a second), and the first once more: the watch service replays it when the recording registers.
        assertEquals(114, workout.get("avgHeart").asInt)
        assertTrue(workout.get("motionDuration").asInt >= 60)
        assertTrue(Host.idleUntil { text(details, R.id.asdStepTv) == "600" })
        assertEquals("0.33", text(details, R.id.asdDistanceTv))
    }

    @Test
    fun stepsSouthOfTheEquatorMeasureAsTheSameStepsNorthOfIt() {
        assertEquals(LocationService.getDistance(120.0, 30.0, 120.0001, 30.0), LocationService.getDistance(120.0, -30.0, 120.0001, -30.0), 0.01)
    }

    @Test
    fun restartedByTheSystemWithoutAnIntentStartsAgain() {
        shadowOf(app).grantPermissions(*locations)
        Robolectric.buildService(LocationService::class.java).create().get().onStartCommand(null, 0, 1)
    }

    @Test
    fun refusedPermissionWarnsAndShortWorkoutWithoutStepsIsNotUploaded() {
        val sport = openSport("13915000002")
        sport.onRequestPermissionsResult(1001, locations, IntArray(locations.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("未获取到权限，将无法记录运动轨迹", toast())
        shadowOf(app).grantPermissions(*locations)
        start(sport)
        walk(12)
        sport.findViewById<View>(R.id.asStopExerciseBtn).performClick()
        assertTrue(Host.idleUntil { toast() == "运动数据无效" })
        assertEquals(0, stored().size())
    }
}

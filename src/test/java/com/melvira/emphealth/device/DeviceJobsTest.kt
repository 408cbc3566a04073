/*
 * Drives the app end to end under Robolectric against simulated Watch and Belt peripherals and a
 * local API server reached through Host. Each test logs in a fresh phone number, opens the device
 * entry on the main screen's tab at index 4, and then binds, inspects, unbinds or updates a
 * device, each with its own phone number and device address. Binding state is checked both in the
 * per-account preference keys and in the def2 store that PreferencesProviderUtils reads. The
 * firmware tests serve a zip built by dfuZip and catch the DfuService start that UpdateActivity
 * issues. They then run that service in process through runDfu, which hands every follow-up start
 * to the same instance until a condition holds.
 */
package com.melvira.emphealth.device

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder
import cn.bingoogolapple.qrcode.zxing.ZXingView
import com.dylan.dyn3rdparts.gallerypicker.bean.ImageItem
import com.melvira.emphealth.Host
import com.melvira.emphealth.R
import com.melvira.emphealth.ui.BindActivity
import com.melvira.emphealth.ui.DeviceActivity
import com.melvira.emphealth.ui.LoginActivity
import com.melvira.emphealth.ui.MainActivity
import com.melvira.emphealth.ui.ScannerActivity
import com.melvira.emphealth.ui.UpdateActivity
import com.melvira.emphealth.model.VersionResult
import com.melvira.emphealth.service.DfuService
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import no.nordicsemi.android.dfu.DfuBaseService
import org.robolectric.Robolectric
import com.yunsean.dynkotlins.extensions.readPref
import com.yunsean.dynkotlins.extensions.savePref
import devices.Belt
import devices.Watch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Jobs 8–11: binding a device by scan or QR code, the bound device's screen, and its firmware update. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceJobsTest {
    /**
     * A getter, so each use fetches the application of the test that is running at that moment.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun bindsWatchFoundByScan() {
        val watch = Watch("C4:7F:51:00:08:01").apply { powerOn() }
        val bind = openDevice(login("13908000001")) as BindActivity
        bind.findViewById<View>(R.id.search).performClick()
        // Search opens a dialog of device kinds; choosing its band entry starts the scan that
        // tapDevice then waits on.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.band).performClick()

        val device = tapDevice(bind, watch.address) as DeviceActivity
        // A binding is expected in two places: the def2 store, and the plain preference key
        // suffixed with the account's phone number.
        assertEquals("EPS68", def2("device.name"))
        assertEquals(watch.address, def2("device.bssid"))
        assertEquals(watch.address, app.readPref("device.bssid_13908000001"))
        // Connecting can take longer than other steps, so this wait gets 30 instead of the
        // default.
        assertTrue(Host.idleUntil(30) { device.text(R.id.status) == "已连接" })
    }

    @Test
    fun bluetoothOffAsksAndDecliningClosesTheScreen() {
        Watch("C4:7F:51:00:08:02").apply { powerOn() }
        val bind = openDevice(login("13908000002")) as BindActivity
        // With the default adapter switched off, choosing a device kind raises the prompt to turn
        // Bluetooth on instead of scanning.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        bind.findViewById<View>(R.id.search).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.band).performClick()
        val ask = ShadowDialog.getLatestDialog()
        assertEquals("绑定设备需要打开蓝牙，是否立即打开？", ask.findViewById<TextView>(R.id.content).text)
        ask.findViewById<View>(R.id.cancel).performClick()
        // Declining the prompt is expected to finish the bind screen.
        assertTrue(bind.isFinishing)
        // The adapter outlives the test.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    @Test
    fun recoveryModeWatchLeadsToFirmwareRecovery() {
        // The watch starts in recovery mode, and the test expects tapping it to offer a firmware
        // recovery rather than bind it.
        val watch = Watch("C4:7F:51:00:08:03", recovery = true).apply { powerOn() }
        val main = login("13908000003")
        // After the login: the host starts the server, with no firmware, on its first call.
        server.ApiServer.addFirmware("EPS68", 9, "恢复固件", byteArrayOf(1, 2, 3))
        val bind = openDevice(main) as BindActivity
        bind.findViewById<View>(R.id.search).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.band).performClick()
        assertTrue(Host.idleUntil { bind.bluetoothDevices.any { it.bssid == watch.address } })
        // The row is tapped by hand rather than through tapDevice because the tap opens a dialog,
        // not a new screen.
        itemView(bind, watch.address).performClick()
        val ask = ShadowDialog.getLatestDialog()
        assertEquals("设备恢复", ask.findViewById<TextView>(R.id.title).text)
        ask.findViewById<View>(R.id.ok).performClick()

        // The update screen gets the recovery flag and the watch address as extras, and shows the
        // message of the firmware added above.
        val update = Host.next(bind) as UpdateActivity
        assertTrue(update.intent.getBooleanExtra("recovery", false))
        assertEquals(watch.address, update.intent.getStringExtra("bssid"))
        assertEquals("恢复固件", update.text(R.id.info))
        // Recovery does not bind the watch, so the stored device name stays empty.
        assertEquals("", def2("device.name"))
    }

    @Test
    fun bindsBeltFromQrCodeImage() {
        val belt = Belt("C4:7F:51:00:09:01").apply { powerOn() }
        // The scanner screen uses the camera, so that permission is granted up front.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // No beep: the host's media player has no sound to play.
        (app.getSystemService(android.content.Context.AUDIO_SERVICE) as android.media.AudioManager).ringerMode = android.media.AudioManager.RINGER_MODE_VIBRATE
        val bind = openDevice(login("13909000001")) as BindActivity
        bind.findViewById<View>(R.id.qrcode).performClick()
        val scanner = Host.next(bind) as ScannerActivity

        // A QR code holding plain text is rejected with a toast, and the scanner stays open.
        pickImage(scanner, "hello")
        assertTrue(Host.idleUntil { toast() == "无效的二维码，请重试！" })
        assertFalse(scanner.isFinishing)
        // The camera, too, refuses a foreign code and goes on spotting.
        repeat(2) {
            val toasts = ShadowToast.shownToastCount()
            // Decodes again the image file that pickImage wrote, found by the same name built from
            // the text's hashCode; each pass must raise one more toast.
            scanner.findViewById<ZXingView>(R.id.zxingview).decodeQRCode(File(app.cacheDir, "qr${"hello".hashCode()}.png").absolutePath)
            assertTrue(Host.idleUntil { ShadowToast.shownToastCount() > toasts })
        }
        // A URL whose n and m parameters carry the belt's name and its lowercase address is
        // accepted and closes the scanner.
        pickImage(scanner, "https://qr.example/?n=RecoveryPlusH1&m=${belt.address.lowercase()}")
        assertTrue(Host.idleUntil { scanner.isFinishing })

        // Robolectric does not pass a finished activity's result back on its own, so the scanner's
        // result intent is delivered to the bind screen by hand.
        shadowOf(bind).receiveResult(Intent(bind, ScannerActivity::class.java), Activity.RESULT_OK, shadowOf(scanner).resultIntent)
        // Waits until a dialog with an ok button has been created and is also showing.
        assertTrue(Host.idleUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.ok) != null && ShadowDialog.getLatestDialog().isShowing })
        // The belt goes on advertising: one guide, not one for each advertisement.
        val shown = ShadowDialog.getShownDialogs().size
        // The condition never holds, so this idles through the whole timeout while the belt keeps
        // advertising.
        Host.idleUntil(2) { false }
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok).performClick()
        val device = Host.next(bind) as DeviceActivity
        // The failure toast must not appear anywhere within the five-unit wait.
        assertFalse(Host.idleUntil(5) { toast() == "添加失败，请确定设备已开机并在附近" })
        assertEquals("RecoveryPlusH1", def2("device.name"))
        assertEquals(belt.address, def2("device.bssid"))
        assertEquals("心率带设备", device.text(R.id.type))
    }

    @Test
    fun managesBoundWatchAndUnbindsIt() {
        // Version 3 is below the firmware version 4 added to the server below, which is what the
        // new-version marker waits on; showVersion is the triple expected on screen as 1.0.3.
        val watch = Watch("C4:7F:51:00:10:01").apply { version = 3; showVersion = intArrayOf(1, 0, 3); powerOn() }
        // With a binding stored under this account's keys, the device entry opens the device
        // screen directly instead of the bind screen.
        app.savePref("device.name_13910000001", "EPS68")
        app.savePref("device.bssid_13910000001", watch.address)
        val main = login("13910000001")
        server.ApiServer.addFirmware("EPS68", 4, "新固件", byteArrayOf(4))
        val device = openDevice(main) as DeviceActivity

        assertTrue(Host.idleUntil(30) { device.text(R.id.status) == "已连接" && device.text(R.id.version) == "1.0.3" })
        assertEquals(watch.address, device.text(R.id.bssid))
        assertEquals("智能手表 ESP68 Watch", device.text(R.id.type))
        // Only the date part of the connect time is compared, so the assertion does not depend on
        // the time of day.
        assertTrue(device.text(R.id.connectTime).startsWith(java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Date())))
        assertTrue(Host.idleUntil { device.findViewById<View>(R.id.newVersion).visibility == View.VISIBLE })
        // The new-version flag is kept as the string "true" in the plain preferences, not in def2.
        assertEquals("true", app.readPref("newVersion"))
        assertNotNull(device.findViewById<ImageView>(R.id.qrcode).drawable)
        assertEquals(View.GONE, device.findViewById<View>(R.id.waiting).visibility)

        // Unbinding is expected to clear both def2 keys and to set the new-version flag to
        // "false".
        device.findViewById<View>(R.id.unbind).performClick()
        assertEquals("设备已解绑！", toast())
        assertTrue(device.isFinishing)
        assertEquals("", def2("device.name"))
        assertEquals("", def2("device.bssid"))
        assertEquals("false", app.readPref("newVersion"))
    }

    @Test
    fun updatesWatchFirmware() {
        // refuseInit makes the first transfer fail; it is cleared before the retry so that the
        // second attempt can succeed.
        val watch = Watch("C4:7F:51:00:11:01").apply { version = 3; refuseInit = true; powerOn() }
        app.savePref("device.name_13911000001", "EPS68")
        app.savePref("device.bssid_13911000001", watch.address)
        val main = login("13911000001")
        // A varying pattern, (i × 7) mod 256 (byte 40 is 280 mod 256 = 24), so dropped or
        // reordered bytes fail the final comparison.
        val image = ByteArray(5000) { (it * 7).toByte() }
        val firmware = dfuZip(image)
        server.ApiServer.addFirmware("EPS68", 11, "修复心率", firmware)
        val device = openDevice(main) as DeviceActivity
        assertTrue(Host.idleUntil(30) { device.findViewById<View>(R.id.newVersion).visibility == View.VISIBLE })
        device.findViewById<View>(R.id.newVersion).performClick()
        val update = Host.next(device) as UpdateActivity
        assertEquals("修复心率", update.text(R.id.info))

        update.findViewById<View>(R.id.start).performClick()
        val dfu = nextDfu()
        // The downloaded package is stored as ota.bin in the cache directory, byte for byte the
        // zip that the server served.
        assertTrue(firmware.contentEquals(File(app.cacheDir, "ota.bin").readBytes()))
        assertEquals("EPS68", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME))
        assertFalse(dfu.getBooleanExtra(DfuBaseService.EXTRA_KEEP_BOND, true))
        assertEquals(10, dfu.getIntExtra(DfuBaseService.EXTRA_PACKET_RECEIPT_NOTIFICATIONS_VALUE, 0))
        assertTrue(dfu.getBooleanExtra(DfuBaseService.EXTRA_UNSAFE_EXPERIMENTAL_BUTTONLESS_DFU, false))

        // The watch jumps to its bootloader, which refuses the init packet: the library reports its error, the screen offers a retry.
        assertTrue(runDfu(dfu) { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.title)?.text == "升级失败" })
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.content).text.startsWith("升级设备失败："))
        // The flag is cleared before ok is pressed, so the attempt that the retry starts runs
        // against a willing bootloader.
        watch.refuseInit = false
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok).performClick()
        // The retry issues a new DfuService start, which runs again through runDfu until the
        // update screen closes.
        assertTrue(runDfu(nextDfu()) { update.isFinishing })

        // The watch must end up holding exactly the application image, not the zip around it.
        assertTrue(image.contentEquals(watch.firmware))
        assertEquals("升级中(100%)...", update.text(R.id.progress))
        assertEquals("升级成功！", toast())
        assertEquals("false", app.readPref("newVersion"))
        // After the update, the binding is kept and the watch reconnects.
        assertTrue(Host.idleUntil { def2("device.name") == "EPS68" && def2("device.bssid") == watch.address && watch.connected })
    }

    @Test
    fun abortedUpdateFreesBackAndTheStartButton() {
        val watch = Watch("C4:7F:51:00:11:03").apply { version = 3; powerOn() }
        app.savePref("device.name_13911000003", "EPS68")
        app.savePref("device.bssid_13911000003", watch.address)
        val main = login("13911000003")
        // An all-zero image is enough here, because the transfer is aborted.
        server.ApiServer.addFirmware("EPS68", 11, "修复心率", dfuZip(ByteArray(5000)))
        val device = openDevice(main) as DeviceActivity
        assertTrue(Host.idleUntil(30) { device.findViewById<View>(R.id.newVersion).visibility == View.VISIBLE })
        device.findViewById<View>(R.id.newVersion).performClick()
        val update = Host.next(device) as UpdateActivity
        update.findViewById<View>(R.id.start).performClick()
        // The user takes the abort that the library's notification offers.
        val abort = Intent(DfuBaseService.BROADCAST_ACTION).putExtra(DfuBaseService.EXTRA_ACTION, DfuBaseService.ACTION_ABORT)
        // The abort broadcast is sent again on every polling pass, so it arrives at whatever stage
        // the transfer has reached; the loop ends once the start button is enabled again.
        assertTrue(runDfu(nextDfu()) { app.sendBroadcast(abort); update.findViewById<View>(R.id.start).isEnabled })
        assertEquals("开始升级", update.text(R.id.start))
        // Back is expected to close the screen once the update has stopped.
        update.onBackPressed()
        assertTrue(update.isFinishing)
    }

    @Test
    fun failedDownloadShowsTheErrorAndResetsTheButton() {
        // The server base URL comes from a system property; the trailing slash is trimmed so the
        // path joins with a single slash.
        val base = System.getProperty("emphealth.server").trimEnd('/')
        // The screen is built directly with the extras that the device screen would pass, pointing
        // at a file the server does not have.
        val update = Robolectric.buildActivity(UpdateActivity::class.java, Intent(app, UpdateActivity::class.java)
            .putExtra("bssid", "C4:7F:51:00:11:02").putExtra("version", VersionResult(wareVersion = 5, wareUrl = "$base/files/none", wareMsg = "x")))
            .setup().get()
        update.findViewById<View>(R.id.start).performClick()
        assertTrue(Host.idleUntil { toast() == "资源不存在" })
        assertEquals("开始升级", update.text(R.id.start))
        assertTrue(update.findViewById<View>(R.id.start).isEnabled)
        // A failed download must not issue any DfuService start.
        assertEquals(null, dfuStarted())
    }

    /** A firmware package as the library reads it: a zip holding the application [image] and its init packet (for the watch, the image's size). */
    private fun dfuZip(image: ByteArray): ByteArray {
        val bytes = java.io.ByteArrayOutputStream()
        java.util.zip.ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(java.util.zip.ZipEntry("manifest.json"))
            zip.write("""{"manifest":{"application":{"bin_file":"app.bin","dat_file":"app.dat"}}}""".toByteArray())
            zip.putNextEntry(java.util.zip.ZipEntry("app.bin")); zip.write(image)
            zip.putNextEntry(java.util.zip.ZipEntry("app.dat"))
            // The init packet is the image size as a 4-byte little-endian int: 5000 is 0x1388,
            // written as 88 13 00 00.
            zip.write(java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(image.size).array())
        }
        // The bytes are read only after use has closed the zip stream, because closing writes the
        // central directory.
        return bytes.toByteArray()
    }

    /**
     * Runs the library's service on [intent] as the system runs it, until [done]; the start with which
     * the library follows the watch into its bootloader goes to the same service. The library names
     * a package's entries by their canonical path less its first character, which holds in an
     * Android process, whose working directory is "/"; for that while, this JVM's is too.
     */
    private fun runDfu(intent: Intent, done: () -> Boolean): Boolean {
        // Reaches the JVM's file system object through File's static fs field, and that object's
        // userDir field, which relative paths are resolved against.
        val fs = File::class.java.getDeclaredField("fs").apply { isAccessible = true }.get(null)
        val dir = fs.javaClass.getDeclaredField("userDir").apply { isAccessible = true }
        val cwd = dir.get(fs)
        // Resolution now starts at "/"; the finally block restores the previous value even if the
        // wait throws.
        dir.set(fs, "/")
        try {
            // Created and started with start id 1, as the system delivers a first command.
            val service = Robolectric.buildService(DfuService::class.java, intent).create().startCommand(0, 1).get()
            var id = 1
            // Each pass hands any newly started DfuService intent to the same instance with the
            // next start id (2, 3, …) and then checks done; the result is false if done never
            // holds within 60.
            return Host.idleUntil(60) { dfuStarted()?.let { service.onStartCommand(it, 0, ++id) }; done() }
        } finally {
            dir.set(fs, cwd)
        }
    }

    /**
     * Pops started-service intents until one targets DfuService; any others met on the way are
     * dropped from the queue, and null means none is pending.
     */
    private fun dfuStarted(): Intent? = generateSequence { shadowOf(app).nextStartedService }
        .firstOrNull { it.component?.className == DfuService::class.java.name }

    private fun nextDfu(): Intent {
        var started: Intent? = null
        // The assignment inside the lambda keeps the found intent so that it can be returned after
        // the wait.
        assertTrue(Host.idleUntil { started = dfuStarted(); started != null })
        return started!!
    }

    /**
     * Prefers the text view of a custom toast layout and falls back to a plain toast's text; the
     * result is null if no toast was shown.
     */
    private fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.text)?.text?.toString()
        ?: ShadowToast.getTextOfLatestToast()

    /**
     * Reads a string from the def2 store, with "" for a missing key.
     */
    private fun def2(key: String) = PreferencesProviderUtils.getString(app, "def2", key, "")

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Registers, fills the profile through the server, and logs in on the login screen. */
    private fun login(phone: String): MainActivity {
        val token = Host.account(phone, "secret1")
        // The profile gets a birth date and sex on the server before the app logs in.
        Host.call("PUT", "/s-xcx/api/v3/ex/info/updUserInfo", """{"birth":"1990-05-01","sex":"男","nickname":"n$phone"}""", token)
        // Location and storage permissions are granted ahead of time, so no permission prompt
        // interrupts the flow.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val login = Host.launch() as LoginActivity
        login.findViewById<EditText>(R.id.mobile).setText(phone)
        login.findViewById<EditText>(R.id.password).setText("secret1")
        login.findViewById<View>(R.id.submit).performClick()
        // A successful login finishes the login screen, and the main screen is then its next
        // started activity.
        assertTrue(Host.idleUntil { login.isFinishing })
        return Host.next(login) as MainActivity
    }

    /** The "个人中心" tab's device entry. */
    private fun openDevice(main: MainActivity): Activity? {
        // The main screen asks to switch Bluetooth on each time it opens; the test goes past it.
        while (shadowOf(main).nextStartedActivity != null) continue
        // Index 4 is the fifth tab; its device entry exists only after the tab's content is in
        // place, hence the wait.
        main.findViewById<com.dylan.uiparts.tabhost.TabHost>(R.id.tabhost).currentTab = 4
        Host.idleUntil { main.findViewById<View>(R.id.device) != null }
        main.findViewById<View>(R.id.device).performClick()
        // In these tests this is the bind screen when nothing is stored for the account, and the
        // device screen otherwise.
        return Host.next(main)
    }

    private fun itemView(bind: BindActivity, address: String): View {
        val list = bind.findViewById<RecyclerView>(R.id.recyclerView)
        // indexOfFirst gives -1 when the address is absent, so callers first wait for the device
        // to be listed.
        val position = bind.bluetoothDevices.indexOfFirst { it.bssid == address }
        // A holder exists only once the RecyclerView has laid out that row.
        Host.idleUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun tapDevice(bind: BindActivity, address: String): Activity? {
        assertTrue(Host.idleUntil { bind.bluetoothDevices.any { it.bssid == address } })
        itemView(bind, address).performClick()
        // Tapping a listed device starts the next screen, which is taken from the bind screen's
        // started activities.
        return Host.next(bind)
    }

    /** The album: the picker's result carries an image file holding a QR code of [text]. */
    private fun pickImage(scanner: ScannerActivity, text: String) {
        // The title bar's right button opens the image picker for a result.
        scanner.window.decorView.findViewById<View>(com.dylan.uiparts.R.id.titlebar_right).performClick()
        val picker = shadowOf(scanner).nextStartedActivityForResult
        // The name comes from the text's hashCode, so the same text always maps to the same file,
        // which the QR test decodes again.
        val file = File(app.cacheDir, "qr${text.hashCode()}.png")
        // Encodes a 400-pixel black QR code with no logo and writes it as a lossless PNG.
        file.outputStream().use { QRCodeEncoder.syncEncodeQRCode(text, 400, 0xff000000.toInt(), null).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        // The result mimics the picker's: one ImageItem with the file path, under
        // extra_result_items.
        shadowOf(scanner).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putExtra("extra_result_items", arrayListOf(ImageItem(file.absolutePath))))
    }
}

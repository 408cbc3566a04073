/*
 * Scans a QR code, either live through the camera view or decoded from one gallery image, and
 * hands a name and a six-pair hex address back to the calling activity. Both paths match the
 * decoded text against pattern2. A match sets RESULT_OK with "name" and "bssid" extras and
 * finishes; a miss shows an error. The camera starts in onResume and stops in onPause, while the
 * beep player is prepared in onCreate and released in onDestroy.
 */
package com.melvira.emphealth.ui

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Vibrator
import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder
import cn.bingoogolapple.qrcode.zxing.ZXingView
import com.dylan.common.sketch.Dialogs
import com.dylan.dyn3rdparts.gallerypicker.ImageGridActivity
import com.dylan.dyn3rdparts.gallerypicker.ImagePicker
import com.dylan.dyn3rdparts.gallerypicker.bean.ImageItem
import com.dylan.dyn3rdparts.gallerypicker.loader.PicassoImageLoader
import com.dylan.uiparts.activity.ActivityResult
import com.melvira.emphealth.R
import com.melvira.emphealth.base.BaseActivity
import com.yunsean.dynkotlins.extensions.toastex
import com.yunsean.dynkotlins.extensions.withNext
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_scanner.*
import java.io.IOException
import java.util.regex.Pattern

class ScannerActivity: BaseActivity(), QRCodeView.Delegate {

    /**
     * True only when the ringer was in normal mode at setup; it gates the beep but not the
     * vibration.
     */
    private var playBeep: Boolean = false
    private var mediaPlayer: MediaPlayer? = null
    private val bluetoothAdapter by lazy { BluetoothAdapter.getDefaultAdapter() }
    /**
     * Matches any text, a comma, then six hex byte pairs separated by '/', whitespace or ':'.
     */
    private val pattern by lazy { Pattern.compile("^(.+),([0-9a-fA-F]{2}([/\\s:][0-9a-fA-F]{2}){5})$") }
    /**
     * Group 2 is the text after "n=" and group 3 the address after "&m="; for example,
     * "xn=Dev&m=AA:BB:CC:DD:EE:FF" gives name "Dev" and address "AA:BB:CC:DD:EE:FF". At least one
     * character must come before "n=".
     */
    private val pattern2 by lazy { Pattern.compile("^(.+)n=(.+)&m=([0-9a-fA-F]{2}([/\\s:][0-9a-fA-F]{2}){5})$") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)
        setTitle("扫码连接", true, "相册选取")
        initBeepSoundAndVibrate()
        zxingview.setDelegate(this)
    }

    override fun onResume() {
        super.onResume()
        zxingview.startCamera()
        // Spotting stops after each delivered result, so the retry paths in onScanQRCodeSuccess
        // call startSpot again.
        zxingview.startSpot()
        zxingview.showScanRect()
    }

    override fun onPause() {
        // The camera is released before super.onPause, while the view is still alive.
        zxingview.stopCamera()
        super.onPause()
    }

    override fun onDestroy() {
        zxingview.onDestroy()
        mediaPlayer?.release()
        super.onDestroy()
    }

    /**
     * Configures the shared ImagePicker for a single uncropped image and opens the grid with
     * request code 100, which is answered by onImagePicked.
     */
    override fun doRight() {
        ImagePicker.getInstance()
                .setImageLoader(PicassoImageLoader())
                .setShowCamera(true)
                .setCrop(false)
                .setSaveRectangle(true)
                .setMultiMode(false)
        startActivityForResult(Intent(this, ImageGridActivity::class.java), 100)
    }

    @ActivityResult(requestCode = 100)
    private fun onImagePicked(resultCode: Int, data: Intent?) {
        if (data != null) {
            val dialog = Dialogs.showWait(this)
            @Suppress("UNCHECKED_CAST")
            val images = data.getSerializableExtra("extra_result_items") as ArrayList<ImageItem>?
            images?.also {
                if (images.size > 0) {
                    // Decoding runs on the io scheduler, and a blank result is raised as an error
                    // so that the error branch still dismisses the wait dialog.
                    Observable.create<String> {
                        val result = QRCodeDecoder.syncDecodeQRCode(images[0].path)
                        if (result.isNullOrBlank()) it.onError(Exception("识别二维码失败"))
                        else {
                            it.onNext(result)
                            it.onComplete()
                        }
                    }.subscribeOn(Schedulers.io()).withNext {
                        dialog.dismiss()
                        val match = pattern2.matcher(it)
                        if (match.find()) {
                            val name = match.group(2)
                            val mac = match.group(3)
                            setResult(RESULT_OK, Intent().putExtra("name", name).putExtra("bssid", mac))
                            finish()
                        } else showError("无效的二维码，请重试！")
                    }.error {
                        toastex(it)
                        dialog.dismiss()
                    }.subscribeOnMain {
                        addDisposable(it)
                    }
                }
            }
        }
    }

    override fun onScanQRCodeSuccess(result: String?) {
        playBeepSoundAndVibrate()
        // A null or unmatched result restarts spotting so the user can try again without leaving
        // the screen.
        if (result == null) {
            zxingview.startSpot()
            showError("无效的二维码，请重试！")
        } else {
            val match = pattern2.matcher(result)
            if (match.find()) {
                val name = match.group(2)
                val mac = match.group(3)
                setResult(RESULT_OK, Intent().putExtra("name", name).putExtra("bssid", mac))
                finish()
            } else {
                zxingview.startSpot()
                showError("无效的二维码，请重试！")
            }
        }
    }

    override fun onScanQRCodeOpenCameraError() {
        showError("抱歉，打开摄像头失败！")
        finish()
    }

    /**
     * 初始化滴、滴声音和震动
     */
    private fun initBeepSoundAndVibrate() {
        playBeep = true
        val audioService = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A silent or vibrate ringer turns the beep off for the life of this activity.
        if (audioService.ringerMode != AudioManager.RINGER_MODE_NORMAL) playBeep = false
        if (playBeep && mediaPlayer == null) {
            // While this screen is shown, the volume keys adjust the music stream that the beep
            // plays on.
            volumeControlStream = AudioManager.STREAM_MUSIC
            MediaPlayer().apply {
                mediaPlayer = this
                setAudioStreamType(AudioManager.STREAM_MUSIC)
                // Rewinds after each play so that the next start plays the beep from its
                // beginning.
                setOnCompletionListener { seekTo(0) }
                val file = resources.openRawResourceFd(R.raw.beep)
                try {
                    setDataSource(file.fileDescriptor, file.startOffset, file.length)
                    file.close()
                    setVolume(BEEP_VOLUME, BEEP_VOLUME)
                    prepare()
                } catch (e: IOException) {
                    // On a load failure the player is released and cleared, so the null-checked
                    // start in playBeepSoundAndVibrate plays nothing.
                    release()
                    mediaPlayer = null
                }
            }
        }
    }

    /**
     * 播放滴滴声音和震动
     */
    private fun playBeepSoundAndVibrate() {
        if (playBeep) mediaPlayer?.start()
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // The device vibrates for 200 ms on every scan result, whatever the ringer mode.
        vibrator.vibrate(VIBRATE_DURATION)
    }

    companion object {
        private val VIBRATE_DURATION = 200L
        private val BEEP_VOLUME = 0.30f
    }
}

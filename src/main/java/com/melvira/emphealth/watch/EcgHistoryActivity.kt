/*
 * Shows one ECG recording in a HeartRateView2 and lets the user share a cropped screenshot of it.
 * The "where" intent extra picks the data source. "ecgActivity" reads the samples held in
 * WatchEcgActivity's static fields. Any other non-null value is used as a record id and fetched
 * through UserApi. With no extra at all, the view gets only its bitmaps. Fetched samples reach the
 * view inside runOnUiThread, and the loading overlay then fades out; the title bar's right button
 * leads to share, while printPDF renders the same view into a one-page PDF file.
 */
package com.melvira.emphealth.watch

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import com.dylan.common.sketch.Animations
import com.dylan.uiparts.textview.SmartTextView
import com.melvira.emphealth.Application
import com.melvira.emphealth.R
import com.melvira.emphealth.api.Gsons
import com.melvira.emphealth.api.UserApi
import com.melvira.emphealth.base.BaseActivity
import com.melvira.emphealth.model.EcgChartResult
import com.melvira.emphealth.util.logUtil
import com.melvira.emphealth.views.HeartRateView2
import com.yunsean.dynkotlins.extensions.dip2px
import com.yunsean.dynkotlins.extensions.next
import io.reactivex.disposables.Disposable
import java.io.File
import java.io.FileOutputStream

class EcgHistoryActivity :BaseActivity(){
    private var connectDisposable: Disposable? = null
    private var datas = IntArray(2400)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ecg_history)
        init()
    }
    /**
     * Sets up the title bar with a right-hand icon and a 34 dp layout height, then gives the view
     * the appqr and heartbeat2 bitmaps before any samples arrive.
     */
    private fun init() {
        setTitle("心电报告",true,null, R.drawable.share2)
        val drawable= resources.getDrawable(R.drawable.share2)
        // setCompoundDrawables draws the icon using its bounds, so they are set here to a 25 dp
        // square before it is attached.
        drawable.setBounds(0, 0, dip2px(25f),dip2px(25f))
        act.findViewById<SmartTextView>(R.id.titlebar_right).setCompoundDrawables(null,null,drawable,null)
        act.findViewById<FrameLayout>(R.id.titlebarLayout2).layoutParams = Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,dip2px( 34f)
        )
        val from = intent.getStringExtra("where")
        val qrcode= BitmapFactory.decodeResource(ctx.resources,R.drawable.appqr)
        val title = BitmapFactory.decodeResource(ctx.resources,R.drawable.heartbeat2)
        act.findViewById<HeartRateView2>(R.id.heartView2).offerBitMap(qrcode,title)
        // Each branch chooses where the samples come from.
        when(from){
            "ecgActivity"-> {
                act.findViewById<RelativeLayout>(R.id.aehLoading).visibility = View.GONE
                val array = Array(WatchEcgActivity.ecgCount) { IntArray(10) }
                WatchEcgActivity.ecgArray.copyInto(array, 0, 0, WatchEcgActivity.ecgCount)

                // Flattens ecgCount rows of 10 samples in row order: with ecgCount = 3 this gives 30
                // values, and row 1 fills indices 10 to 19.
                var arr2 = IntArray(WatchEcgActivity.ecgCount * 10)
                var tag = 0
                for (i in 0 until WatchEcgActivity.ecgCount) {
                    for (j in 0..9) {
                        arr2[tag] = WatchEcgActivity.ecgArray[i][j]
                        tag++
                    }
                }
                act.findViewById<HeartRateView2>(R.id.heartView2).offer(arr2)
                // On this path the first info argument is fixed at 60, while the time and average
                // rate come from WatchEcgActivity.
                act.findViewById<HeartRateView2>(R.id.heartView2).info(60,WatchEcgActivity.testTime,WatchEcgActivity.averageRate)
            }

            null ->{}
             else -> {
                 act.findViewById<RelativeLayout>(R.id.aehLoading).visibility = View.VISIBLE
                 // from.toInt() throws NumberFormatException for a non-numeric extra, and that
                 // happens before any request is made.
                 UserApi.api.findEcgChartById(Application.application.userToken, from.toInt()).
                         next {
                             val ecgChart = Gsons.gson.fromJson(it.data, EcgChartResult::class.java)
                             // Brackets and quotes are stripped before splitting on commas, so a
                             // string like ["1.5","-2"] yields the pieces 1.5 and -2.
                             var s = ecgChart.ecgFilterSignals.asString
                             s=s.replace("[", "").replace("]", "").replace("\"", "")
                             val vs = s.split(",")
                             val intAry=IntArray(vs.size)
                             for (i in vs.indices){
                                 try{
                                     // Each piece is parsed as a float and truncated toward zero,
                                     // so 1.5 becomes 1 and -2.7 becomes -2. A piece that fails to
                                     // parse, including an empty one, is stored as 0, so the array
                                     // keeps one slot per piece.
                                     intAry[i] =(vs[i].trim()).toFloat().toInt()
                                 }catch (e:NumberFormatException){
                                     logUtil.show("err:${e.message}")
                                     intAry[i] = 0
                                 }
                             }
                             runOnUiThread {
                                 act.findViewById<HeartRateView2>(R.id.heartView2).offer(intAry)
                                 if (ecgChart.testTime.length > 21) {
                                     //长时间串只保留前19个字符
                                     act.findViewById<HeartRateView2>(R.id.heartView2).info(ecgChart.duration, ecgChart.testTime.substring(0, 19), ecgChart.aveHeart)
                                 } else
                                     act.findViewById<HeartRateView2>(R.id.heartView2).info(ecgChart.duration, ecgChart.testTime, ecgChart.aveHeart)
                                 // The overlay fades to alpha 0 over 500 ms, and the listener then
                                 // sets it to GONE.
                                 Animations.AlphaAnimation(act.findViewById<RelativeLayout>(R.id.aehLoading),0f).duration(500).animationListener{
                                     act.findViewById<RelativeLayout>(R.id.aehLoading).visibility = View.GONE
                                 }.start()

                             }
                         }.error {
                             it.printStackTrace()
                             logUtil.show("get err: ${it.message}")
                             // On failure the overlay is hidden, and the view keeps whatever it
                             // already showed.
                             act.findViewById<RelativeLayout>(R.id.aehLoading).visibility = View.GONE
                         }
            }
        }
    }
    override fun doRight() {
        share(this)
    }
    fun share(activity: Activity) {
        // The screenshot goes into the MediaStore image collection first, and the returned content
        // URI is what gets shared; when the insert fails nothing is shared and the user is told.
        val uri = Uri.parse(MediaStore.Images.Media.insertImage(activity.contentResolver, takeScreenShot(activity), null, null) ?: return showError("分享失败"))
        val share = Intent(Intent.ACTION_SEND)

        share.type = "image/*"
        share.putExtra(Intent.EXTRA_STREAM, uri)

        startActivity(Intent.createChooser(share, "分享到"))

    }
    /**
     * Crops the window's drawing cache to the display width. The crop starts at the visible
     * frame's top plus dip2px(34f). With frame.top at 63 and dip2px(34f) at 102, top is 165, so a
     * 1080 by 2340 display gives a 1080 by 2175 bitmap taken from y 165.
     */
    fun takeScreenShot(pActivity: Activity): Bitmap {
        val view = pActivity.window.decorView
        // The drawing cache must be enabled and built before drawingCache returns a bitmap. If it
        // is still null, the b1!! below throws.
        view.isDrawingCacheEnabled = true
        view.buildDrawingCache()
        val b1 = view.drawingCache
        //去掉状态栏
        val frame = Rect()
        view.getWindowVisibleDisplayFrame(frame)
        val top = frame.top+dip2px( 34f)
        //winManager
        val point = Point()
        pActivity.windowManager.defaultDisplay.getSize(point)
        val width = point.x
        val height = point.y
        return Bitmap.createBitmap(b1!!, 0, top, width, height - top)
    }
    fun printPDF() {

        // When the storage permission is missing, this call only requests it with request code 1
        // and writes nothing. A later call made after the permission is granted writes the PDF.
        if (ActivityCompat.checkSelfPermission(applicationContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val PERMISSIONS_STORAGE = arrayOf<String>(
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 1)
        }else{
            val document = PdfDocument()
            // The page takes the view's current pixel size, so the view must already be laid out
            // for the page to have a usable area.
            val pageInfo = PdfDocument.PageInfo.Builder(findViewById<HeartRateView2>(R.id.heartView2).width, findViewById<HeartRateView2>(R.id.heartView2).height, 1).create()
            val page = document.startPage(pageInfo)
            // The view draws itself straight onto the page canvas, so the PDF holds what the view
            // renders.
            findViewById<HeartRateView2>(R.id.heartView2).draw(page.canvas)
            document.finishPage(page)
            try {
                // Any existing file is deleted first so the new one replaces it. The "1" folder is
                // created when missing, and a write failure is caught below.
                val path =Environment.getExternalStorageDirectory().toString()+"/1/table.pdf"
                logUtil.show("path:$path")
                val file = File(path)
                if (file.exists())
                    file.delete()
                file.parentFile?.mkdirs()
                FileOutputStream(file).use { document.writeTo(it) }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            // The document is closed on both the success and the failure path, because the catch
            // above swallows every Throwable.
            document.close()
        }
    }
}

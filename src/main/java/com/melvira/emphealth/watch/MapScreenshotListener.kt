/*
 * Glide listener that, once the map image has loaded, waits 100 ms, then reveals the map image and
 * QR card and calls save on the details screen. The RxJava timer emits off the main thread, so the
 * view changes and save are posted back with runOnUiThread.
 */
package com.melvira.emphealth.watch

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

import androidx.cardview.widget.CardView

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.melvira.emphealth.R

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

class MapScreenshotListener(
    private val sportActivity: SportDetailsActivity,
    private val activity: Activity
) : RequestListener<Drawable> {
    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        Observable.timer(100, TimeUnit.MILLISECONDS)
            .doOnNext {
                sportActivity.runOnUiThread {
                    sportActivity.act.findViewById<ImageView>(R.id.asdMapIv).visibility = View.VISIBLE
                    sportActivity.act.findViewById<CardView>(R.id.asdQrCard).visibility = View.VISIBLE
                    sportActivity.save(activity)
                }
            }.subscribe()
        // Returning false lets Glide go on to deliver the drawable to its target as usual.
        return false
    }

    /**
     * A failed load leaves both views hidden as they were and never calls save.
     */
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
        return false
    }
}

// Replacement for the author's third-party parts library com.dylan.dyn3rdparts: the gallery picker's image loader (it loads with Glide, which the app has).
package com.dylan.dyn3rdparts.gallerypicker.loader

import android.app.Activity
import android.widget.ImageView
import com.bumptech.glide.Glide
import java.io.File

class PicassoImageLoader : ImageLoader {
    override fun displayImage(activity: Activity, path: String, imageView: ImageView, width: Int, height: Int) {
        Glide.with(activity).load(File(path)).override(width, height).centerCrop().into(imageView)
    }
}

// Replacement for the author's third-party parts library com.dylan.dyn3rdparts: how the gallery picker shows an image file in a view.
package com.dylan.dyn3rdparts.gallerypicker.loader

import android.app.Activity
import android.widget.ImageView

interface ImageLoader {
    fun displayImage(activity: Activity, path: String, imageView: ImageView, width: Int, height: Int)
}

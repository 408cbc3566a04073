// Replacement for the author's third-party parts library com.dylan.dyn3rdparts: the gallery picker's crop screen, for the first selected image.
package com.dylan.dyn3rdparts.gallerypicker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import com.dylan.dyn3rdparts.gallerypicker.bean.ImageItem
import com.dylan.dyn3rdparts.gallerypicker.view.CropImageView
import java.io.File
import java.io.FileOutputStream

/**
 * Shows ImagePicker's first selected image under the focus frame; "完成" saves the framed part at the picker's
 * output size as a JPEG file and returns it under ImagePicker.EXTRA_RESULT_ITEMS.
 */
class ImageCropActivity : Activity() {
    private val picker = ImagePicker.getInstance()
    private lateinit var cropView: CropImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bitmap = picker.selectedImages.firstOrNull()?.path?.let { decode(it) }
        if (bitmap == null) {
            Toast.makeText(this, "图片无法读取", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        cropView = CropImageView(this).apply {
            focusWidth = picker.focusWidth
            focusHeight = picker.focusHeight
            style = picker.style
            setImageBitmap(bitmap)
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            fitsSystemWindows = true
            addView(titleBar(this@ImageCropActivity, "裁剪", "完成") { done() })
            addView(cropView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        setContentView(root)
    }

    /** Decodes the file, sampled down so that its longer side stays near the screen's size. */
    private fun decode(path: String): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        val limit = maxOf(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels, 1)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= limit) sample *= 2
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    private fun done() {
        val cropped = cropView.getCropBitmap(picker.outPutX, picker.outPutY) ?: return
        val file = File(cacheDir, "crop_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val items = arrayListOf(ImageItem(file.absolutePath))
        picker.setSelectedImages(items)
        setResult(RESULT_OK, Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, items))
        finish()
    }
}

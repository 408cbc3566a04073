// Replacement for the author's third-party parts library com.dylan.dyn3rdparts: the gallery picker's screen, a grid of the device's images (and a camera tile) to pick one from.
package com.dylan.dyn3rdparts.gallerypicker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dylan.dyn3rdparts.gallerypicker.bean.ImageItem
import java.io.File
import java.io.FileOutputStream

/**
 * Lists the images that MediaStore knows, after a camera tile when the picker shows the camera. A picked image
 * goes to ImageCropActivity when the picker crops; the result carries the picked (or cropped) image under
 * ImagePicker.EXTRA_RESULT_ITEMS.
 */
class ImageGridActivity : Activity() {
    private val picker = ImagePicker.getInstance()
    private val images = ArrayList<ImageItem>()
    private val adapter = GridAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val grid = GridView(this).apply {
            numColumns = 3
            val gap = (2 * resources.displayMetrics.density).toInt()
            horizontalSpacing = gap
            verticalSpacing = gap
            adapter = this@ImageGridActivity.adapter
            setOnItemClickListener { _, _, position, _ ->
                if (cameraShown() && position == 0) takePicture() else picked(images[position - cameraTiles()])
            }
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            fitsSystemWindows = true
            setBackgroundColor(Color.WHITE)
            addView(titleBar(this@ImageGridActivity, "选择图片", null, null))
            addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        setContentView(root)
        loadImages()
        val permission = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(permission), REQUEST_PERMISSION)
        }
    }

    private fun cameraShown() = picker.isShowCamera

    private fun cameraTiles() = if (cameraShown()) 1 else 0

    private fun loadImages() {
        images.clear()
        try {
            contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DATA),
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")?.use { cursor ->
                while (cursor.moveToNext()) cursor.getString(0)?.let { images.add(ImageItem(it)) }
            }
        } catch (e: SecurityException) {
            // Without the media permission the grid shows only the camera tile.
        }
        adapter.notifyDataSetChanged()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) loadImages()
    }

    private fun takePicture() {
        try {
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA)
        } catch (e: RuntimeException) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show()
        }
    }

    private fun picked(item: ImageItem) {
        picker.setSelectedImages(listOf(item))
        if (picker.isCrop) {
            startActivityForResult(Intent(this, ImageCropActivity::class.java), REQUEST_CROP)
        } else {
            setResult(RESULT_OK, Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, arrayListOf(item)))
            finish()
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return
        if (requestCode == REQUEST_CROP && data != null) {
            setResult(RESULT_OK, data)
            finish()
        } else if (requestCode == REQUEST_CAMERA) {
            // The camera returns its picture as a bitmap in "data"; it is kept as a file like any other image.
            val photo = data?.extras?.get("data") as? Bitmap ?: return
            val file = File(cacheDir, "camera_${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            picked(ImageItem(file.absolutePath))
        }
    }

    private inner class GridAdapter : BaseAdapter() {
        override fun getCount() = images.size + cameraTiles()

        override fun getItem(position: Int): Any? = if (getItemViewType(position) == CAMERA) null else images[position - cameraTiles()]

        override fun getItemId(position: Int) = position.toLong()

        override fun getViewTypeCount() = 2

        override fun getItemViewType(position: Int) = if (cameraShown() && position == 0) CAMERA else IMAGE

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val size = parent.width.takeIf { it > 0 }?.let { it / 3 } ?: resources.displayMetrics.widthPixels / 3
            if (getItemViewType(position) == CAMERA) {
                return convertView ?: TextView(this@ImageGridActivity).apply {
                    text = "拍照"
                    gravity = Gravity.CENTER
                    setTextColor(Color.WHITE)
                    setBackgroundColor(Color.DKGRAY)
                    layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size)
                }
            }
            val view = convertView as ImageView? ?: ImageView(this@ImageGridActivity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(Color.LTGRAY)
                layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size)
            }
            val path = images[position - cameraTiles()].path
            if (path != null) picker.imageLoader?.displayImage(this@ImageGridActivity, path, view, size, size)
            return view
        }
    }

    private companion object {
        const val REQUEST_PERMISSION = 1
        const val REQUEST_CAMERA = 2
        const val REQUEST_CROP = 3
        const val CAMERA = 0
        const val IMAGE = 1
    }
}

/** The picker screens' top bar: a back button that cancels, the title, and an optional action on the right. */
internal fun titleBar(activity: Activity, title: String, action: String?, onAction: (() -> Unit)?): View {
    val density = activity.resources.displayMetrics.density
    fun label(text: String, weight: Float, onClick: (() -> Unit)?) = TextView(activity).apply {
        this.text = text
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        textSize = 16f
        setPadding((16 * density).toInt(), 0, (16 * density).toInt(), 0)
        layoutParams = LinearLayout.LayoutParams(if (weight > 0) 0 else ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, weight)
        onClick?.let { click -> setOnClickListener { click() } }
    }
    return LinearLayout(activity).apply {
        setBackgroundColor(0xFF303030.toInt())
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (48 * density).toInt())
        addView(label("返回", 0f) { activity.finish() })
        addView(label(title, 1f, null))
        addView(label(action ?: "", 0f, onAction))
    }
}

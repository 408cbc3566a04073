/*
 * Runs a feedback screen where the user picks a target, enters contact details and text, and
 * attaches pictures one at a time from a gallery picker. Each picked image is decoded,
 * recompressed to JPEG and uploaded, and the URL the server returns is appended to images. That
 * same list backs the grid adapter, is edited by the delete buttons and is read by the submit
 * handler when it builds the JSON body. Submitting posts that body and, on success, closes the
 * screen after a short delay.
 */
package com.melvira.emphealth.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.LinearGradient
import android.graphics.Shader
import android.net.Uri
import android.os.Bundle

import androidx.recyclerview.widget.GridLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dylan.common.sketch.Drawables
import com.dylan.dyn3rdparts.gallerypicker.ImageGridActivity
import com.dylan.dyn3rdparts.gallerypicker.ImagePicker
import com.dylan.dyn3rdparts.gallerypicker.bean.ImageItem
import com.dylan.dyn3rdparts.gallerypicker.loader.PicassoImageLoader
import com.dylan.uiparts.activity.ActivityResult
import com.melvira.emphealth.R
import com.melvira.emphealth.api.UserApi
import com.melvira.emphealth.base.BaseActivity
import com.yunsean.dynkotlins.extensions.text
import com.yunsean.dynkotlins.extensions.withNext
import com.yunsean.dynkotlins.ui.AddibleRecylerAdapter

import io.reactivex.Observable

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.SocketTimeoutException

import kotlinx.android.synthetic.main.activity_feedback.*
import kotlinx.android.synthetic.main.griditem_image.view.*

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONObject

class FeedbackActivity : BaseActivity() {

    /**
     * Holds server file URLs returned by the upload, not local paths; list order is both grid
     * order and the order pictures are sent.
     */
    private val images = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        setTitle("意见与反馈", true)

        setAutoHideSoftInput(AutoHideSoftInputMode.WhenClick)
        ui()
    }
    private fun ui() {
        val adapter = AddibleRecylerAdapter(R.layout.griditem_image, images) { view, position, data, holder ->
            Glide.with(view.imageView)
                    .load(data)
                    .apply(RequestOptions().placeholder(R.drawable.ic_image_loading))
                    .into(view.imageView)
            view.deleteIt.setOnClickListener {
                // Relies on the position passed when the cell was bound; the full
                // notifyDataSetChanged rebinds every cell so later deletes get current positions.
                images.removeAt(position)
                act.images.adapter?.notifyDataSetChanged()
            }
        }.setupAddible(R.layout.griditem_image_add) {
            ImagePicker.getInstance().setImageLoader(PicassoImageLoader())
                    .setShowCamera(true).setCrop(false)
                    .setMultiMode(false)
            // Request code 100 must match the @ActivityResult annotation on onImagePicked, or the
            // picked image is never handled.
            startActivityForResult(Intent(ctx, ImageGridActivity::class.java), 100)
        }
        act.images.adapter = adapter
        act.images.layoutManager = GridLayoutManager(ctx, 3)
        // Gradient runs from (0,0) to (1000,100) and CLAMP repeats the end colours beyond that
        // box.
        act.submit.setBackgroundShader(LinearGradient(0f, 0f, 1000f, 100f, 0xFFF79701.toInt(), 0xFFE34A4E.toInt(), Shader.TileMode.CLAMP))
        act.submit.setOnClickListener {
            // feedback target: 0 = device, 2 = software
            val target = if (act.objectDevice.isChecked) 0
                        else if (act.objectSoftware.isChecked) 2
                            else {
                                // If neither target option is checked, submit stops here before
                                // any field is read or sent.
                                showError("请设置反馈对象！")
                                return@setOnClickListener
                            }
            val phone = act.mobile.text().trim()
            val email = act.email.text().trim()
            val content = act.content.text().trim()
            // Only the content is required; phone and email are sent even when they are empty
            // strings.
            if (content.isBlank()) {
                showError("请填写反馈内容！")
                return@setOnClickListener
            }
            // Stays null when there are no images; org.json's put with a null value removes the
            // key, so feedbackPictures is then left out of the body.
            var pictures: JSONArray? = null
            if (images.isNotEmpty()) {
                pictures = JSONArray()
                images.forEach { pictures.put(JSONObject().put("routeUrl", it)) }
            }
            val json = JSONObject().apply {
                put("email", email)
                put("phone", phone)
                put("object", target)
                put("feedbackPictures", pictures)
                put("content", content)
            }
            val body = RequestBody.create("application/json".toMediaTypeOrNull(), json.toString())
            // The button shows loading until the call settles; on success the toast and finish
            // wait 300 ms so the success state is visible first.
            act.submit.startLoading()
            UserApi.api.addFeed(body).withNext {
                act.submit.loadingSuccessful()
                act.submit.postDelayed({
                    showInfo("提交反馈意见成功！")
                    finish()
                }, 300)
            }.error {
                act.submit.loadingFailed()
                // A timeout gets a generic network message; other errors show their own message or
                // fall back to a default.
                if (it is SocketTimeoutException) showError("访问网络出现错误！")
                else showError(it.message ?: "网络错误！")
            }.subscribeOnMain {
                // The subscription is handed to addDisposable so the activity can track it.
                addDisposable(it)
            }
        }
    }
    @ActivityResult(requestCode = 100)
    private fun onImagePicked(code : Int, data: Intent?) {
        data?.run {
            // Multi-select is off, so only the first returned item is used; a null or empty list
            // does nothing.
            val list = getSerializableExtra("extra_result_items") as ArrayList<*>?
            if(list?.isNotEmpty() == true) {
                val imageFile = Uri.fromFile(File((list[0] as ImageItem).path))
                val bitmap = Drawables.decodeUriAsBitmap(this@FeedbackActivity, imageFile)
                bitmap?.run { saveImage(this) }
            }
        }
    }
    private fun saveImage(bitmap: Bitmap) {
        Observable.create<ByteArray> { subscriber ->
            val os = ByteArrayOutputStream()
            // Compresses at JPEG quality 60; the whole encoding runs inside the Observable, which
            // emits one byte array and then completes.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, os)
            subscriber.onNext(os.toByteArray())
            subscriber.onComplete()
        }.flatMap {
            val requestFile = RequestBody.create("image/jpg".toMediaTypeOrNull(), it)
            val body = MultipartBody.Part.createFormData("multipartFile", "avatar.png", requestFile)
            val type = MultipartBody.Part.createFormData("type", "USER")
            // Sends the bytes as the part multipartFile with a type field of USER; callApi then
            // adds the returned fileUrl to images and refreshes the grid.
            UserApi.api.uploadFile(body, type)
        }.callApi { images.add(it.fileUrl);act.images.adapter?.notifyDataSetChanged() }
    }

}

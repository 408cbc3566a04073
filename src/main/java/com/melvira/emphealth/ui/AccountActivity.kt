/*
 * Lets the signed-in user edit their profile (avatar, nickname, gender, birthday, height, weight
 * and blood pressure) and, outside the login flow, delete the account. onCreate wires the
 * listeners in ui() and then fills the fields from Application.application.userInfo in data().
 * Edits set `modified`, which onBackPressed uses to offer a save. save() checks the fields, can
 * fill defaults and call itself again, then posts them to UserApi.setInfo and updates the cached
 * user info. An avatar comes from the album (request 100) or from the camera (permission 101,
 * capture 102, then crop as 100), is uploaded in saveImage, and its URL is sent by the next save.
 */
package com.melvira.emphealth.ui

import android.Manifest
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.LinearGradient
import android.graphics.Shader
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.dylan.common.rx.RxBus2
import com.dylan.common.sketch.Drawables
import com.dylan.common.sketch.Sketch
import com.dylan.common.utils.Utility
import com.dylan.dyn3rdparts.gallerypicker.ImageCropActivity
import com.dylan.dyn3rdparts.gallerypicker.ImageGridActivity
import com.dylan.dyn3rdparts.gallerypicker.ImagePicker
import com.dylan.dyn3rdparts.gallerypicker.bean.ImageItem
import com.dylan.dyn3rdparts.gallerypicker.loader.PicassoImageLoader
import com.dylan.dyn3rdparts.gallerypicker.view.CropImageView
import com.dylan.uiparts.activity.ActivityResult
import com.dylan.uiparts.activity.RequestPermissionResult
import com.dylan.uiparts.activity.RequestPermissionResultDispatch
import com.dylan.uiparts.edittext.CleanableEditText
import com.melvira.emphealth.Application
import com.melvira.emphealth.R
import com.melvira.emphealth.api.UserApi
import com.melvira.emphealth.base.BaseActivity
import com.melvira.emphealth.event.UserInfoChanged
import com.melvira.emphealth.service.RatebeltService
import com.melvira.emphealth.util.ScreenUtil
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.melvira.emphealth.views.LoadingButton
import com.yunsean.dynkotlins.extensions.OnDialogItemClickedListener
import com.yunsean.dynkotlins.extensions.OnSettingDialogListener
import com.yunsean.dynkotlins.extensions.createBottomDialog
import com.yunsean.dynkotlins.extensions.kdate
import com.yunsean.dynkotlins.extensions.onChanged
import com.yunsean.dynkotlins.extensions.readPref
import com.yunsean.dynkotlins.extensions.showDialog
import com.yunsean.dynkotlins.extensions.text
import com.yunsean.dynkotlins.extensions.withNext
import io.reactivex.Observable
import kotlinx.android.synthetic.main.activity_account.*
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Calendar

class AccountActivity : BaseActivity() {

    /**
     * Read from the "fromLogin" extra. When true, the title has no right-hand action, back cannot
     * leave until the profile is saved, and a successful save opens MainActivity.
     */
    private var fromLogin: Boolean = false
    /**
     * Chosen birthday, whose date is sent as "birth". It is set by data(), by the date picker or
     * by the default fill in save().
     */
    private var calendar: Calendar? = null
    /**
     * Set by the field listeners and by an avatar upload, and read by onBackPressed to decide
     * whether to offer a save.
     */
    private var modified: Boolean = false
    /**
     * Copied from the cached user info in data() and sent back unchanged in every setInfo request.
     */
    private var userInfoId: Long = 0
    /**
     * The file the camera app writes into. onPhotoTaken reads it back to start the crop.
     */
    private var cameraFile: File? = null
    private var cameraImagePath: String? = null
    /**
     * URL returned by the avatar upload. It is sent as "headUrl" only when non-null, so a save
     * without a new avatar leaves that key out of the request.
     */
    private var avatarUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        fromLogin = intent.getBooleanExtra("fromLogin", false)
        // Only the non-login title gets the right-hand action, and that action opens doRight.
        if (fromLogin) {
            setTitle("修改个人信息", !fromLogin)
        } else {
            setTitle("修改个人信息", !fromLogin, "注销账号", 0)
        }
        // ui() runs first, so the setText calls in data() fire the onChanged listeners. This is
        // why data() resets `modified` at its end.
        ui()
        data()
    }

    /**
     * Account deletion. A dialog takes the phone number and password and sends them to
     * UserApi.logout under the current user token.
     */
    override fun doRight() {
        showDialog(R.layout.dialog_input_pass, object : OnSettingDialogListener {
            override fun onSettingDialog(dialog: Dialog, contentView: View) {
                // The listener is registered before the prefill below, so the counter already
                // shows the stored number's length when the dialog opens, e.g. "11/11".
                contentView.findViewById<TextView>(R.id.mobile).onChanged {
                    contentView.findViewById<TextView>(R.id.phoneCount).run {
                        text = "${contentView.findViewById<CleanableEditText>(R.id.mobile).text.trim().length}/11"
                    }
                }
                contentView.findViewById<CleanableEditText>(R.id.mobile).setText(ctx.readPref("user.mobile") ?: "")
            }
        }, intArrayOf(R.id.ok, R.id.cancel, R.id.password), object : OnDialogItemClickedListener {
            override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                if (clickedView.id == R.id.ok) {
                    val phone = contentView.findViewById<CleanableEditText>(R.id.mobile).text.trim()
                    val pass = contentView.findViewById<CleanableEditText>(R.id.password).text
                    // Only the trimmed length is checked. Any length other than 11, or an empty
                    // password, stops here before any network call.
                    if (phone.length != 11) {
                        showError("请输入正确的手机号码！")
                    } else if (pass.isEmpty()) {
                        showError("请输入密码！")
                    } else {
                        contentView.findViewById<LoadingButton>(R.id.ok).startLoading()
                        UserApi.api.logout(
                            Application.application.userToken,
                            JSONObject().run {
                                // The phone number is sent as the user name with an "A" prefix,
                                // e.g. 13800000000 becomes "A13800000000".
                                put("code", "")
                                put("userName", "A${phone}")
                                put("userPass", pass)
                                toString()
                            }.toRequestBody("application/json".toMediaTypeOrNull())
                        ).withNext {
                            contentView.findViewById<LoadingButton>(R.id.ok).loadingSuccessful()
                            showInfo("注销成功！")
                            Application.application.userToken = null
                            Application.application.userInfo = null
                            Application.application.setupService("", "")
                            PreferencesProviderUtils.putString(applicationContext, "def2", "device.name", "")
                            PreferencesProviderUtils.putString(applicationContext, "def2", "device.bssid", "")
                            startActivity(Intent(ctx, LoginActivity::class.java))
                            finish()
                        }.error {
                            contentView.findViewById<LoadingButton>(R.id.ok).loadingFailed()
                            if (it is SocketTimeoutException) {
                                showError("访问网络出现错误！")
                            } else {
                                showError(it.message ?: "网络错误！")
                            }
                        }.subscribeOnMain { addDisposable(it) }
                    }
                } else if (clickedView.id == R.id.cancel) {
                    dialog.dismiss()
                }
            }
        }, width = (ScreenUtil.screenWidth * 0.9).toInt())
    }

    /**
     * Unsaved edits offer a save. An unmodified profile reached from login blocks leaving.
     * Anything else just finishes.
     */
    override fun onBackPressed() {
        if (modified) {
            ctx.showDialog(R.layout.dialog_confirm, object : OnSettingDialogListener {
                override fun onSettingDialog(dialog: Dialog, contentView: View) {
                    Sketch.set_tv(contentView, R.id.title, "提示")
                    Sketch.set_tv(contentView, com.dylan.uiparts.R.id.content, "个人信息已修改，是否保存？")
                    Sketch.set_tv(contentView, R.id.cancel, "取消")
                    Sketch.set_tv(contentView, R.id.ok, "确定")
                }
            }, intArrayOf(R.id.ok, R.id.cancel), object : OnDialogItemClickedListener {
                override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                    dialog.dismiss()
                    // Cancel discards the edits and leaves, unless the profile must still be
                    // submitted after login; OK saves, and the save closes the screen on success.
                    if (clickedView.id == R.id.cancel) { if (!fromLogin) finish() }
                    else save()
                }
            })
        } else if (fromLogin) {
            showError("您的个人信息不完善，\n需要设置完成后才能使用！")
        } else finish()
    }

    /**
     * Reads every field. If any is missing, it asks whether to fill defaults and submit. Otherwise
     * it posts the profile and finishes on success.
     */
    private fun save(fromBack: Boolean = false) {
        val nickname = act.nickname.text()
        val gender = when {
            act.female.isChecked -> "女"
            act.male.isChecked -> "男"
            else -> null
        }
        // Unparseable or empty text becomes -1 (or -1.0 for weight), meaning missing. For example,
        // an empty height gives -1, and so does "abc".
        val height = act.stature.text().toIntOrNull() ?: -1
        val weight = act.weight.text().toDoubleOrNull() ?: -1.0
        val sbp = act.sbp.text().toIntOrNull() ?: -1
        val dbp = act.dbp.text().toIntOrNull() ?: -1
        // Presence of a birthday is judged by the shown text, not by `calendar`.
        val birthday = act.birthday.text.isNotBlank()
        if (!birthday || gender == null || height == -1 || weight < 0.0 || sbp == -1 || dbp == -1 || nickname.isBlank()) {
            showDialog(R.layout.dialog_confirm, object : OnSettingDialogListener {
                override fun onSettingDialog(dialog: Dialog, contentView: View) {
                    Sketch.set_tv(contentView, R.id.title, "提示")
                    Sketch.set_tv(contentView, com.dylan.uiparts.R.id.content, "您的个人信息不完善，是否继续提交保存？")
                    Sketch.set_tv(contentView, R.id.cancel, "取消")
                    Sketch.set_tv(contentView, R.id.ok, "确定")
                }
            }, intArrayOf(R.id.ok, R.id.cancel), object : OnDialogItemClickedListener {
                override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                    dialog.dismiss()
                    if (clickedView.id == R.id.ok) {
                        // Fill the missing fields with defaults and submit again; a picker
                        // that was cancelled leaves the birthday blank and today in calendar.
                        if (!birthday) {
                            // With the birthday blank, today becomes the birthday both in
                            // `calendar` and on screen.
                            calendar = Calendar.getInstance()
                            act.birthday.text = calendar?.kdate()
                        }
                        if (gender == null) act.male.isChecked = true
                        // The "0" defaults parse to 0 and gender defaults to male, so the repeated
                        // save passes these checks for the filled fields.
                        if (height == -1) act.stature.setText("0")
                        if (weight < 0.0) act.weight.setText("0")
                        if (sbp == -1) act.sbp.setText("0")
                        if (dbp == -1) act.dbp.setText("0")
                        // A blank nickname takes the stored mobile number, or failing that the
                        // cached user info id as text.
                        if (nickname.isBlank()) act.nickname.setText(readPref("user.mobile") ?: Application.application.userInfo?.userInfoId?.toString())
                        // Runs the checks again on the filled fields. This time it reaches the
                        // request unless the nickname is still blank.
                        save()
                    }
                }
            })
        } else {
            act.submit.startLoading()
            UserApi.api.setInfo(
                JSONObject().run {
                    this@AccountActivity.avatarUrl?.let { put("headUrl", it) }
                    // `calendar` is filled by data(), by the picker or by the default above
                    // whenever the birthday text is, so this is the shown birthday.
                    put("birth", calendar.kdate())
                    put("sex", gender)
                    put("height", height)
                    put("nickname", nickname)
                    put("weight", weight)
                    put("sbp", sbp)
                    put("dbp", dbp)
                    put("userInfoId", userInfoId)
                    toString()
                }.toRequestBody("application/json".toMediaTypeOrNull())
            ).withNext {
                act.submit.loadingSuccessful()
                showInfo("设置个人信息成功！")
                Application.application.userInfo?.run {
                    this.nickname = nickname
                    this.birth = calendar?.time
                    this.sex = gender
                    this.height = height
                    this.weight = weight
                    this.sbp = sbp
                    this.dbp = dbp
                    this@AccountActivity.avatarUrl?.let { headUrl = it }
                    Application.application.userInfo = this
                }
                // These three RatebeltService calls run after the cached profile holds the new
                // values.
                RatebeltService.ensureMaxRate(ctx)
                RatebeltService.ensureSections(ctx)
                RatebeltService.ensureAerobics(ctx)
                // Announces the change on the RxBus2 bus so other subscribers can reload the
                // profile.
                RxBus2.getDefault().post(UserInfoChanged())
                act.submit.isEnabled = true
                act.submit.setText("完  成")
                // After login, the main screen opens before this one closes. Otherwise the
                // activity simply finishes.
                if (fromLogin) startActivity(Intent(ctx, MainActivity::class.java))
                finish()
            }.error {
                // The same error handling as the account-deletion request.
                act.submit.loadingFailed()
                if (it is SocketTimeoutException)
                    showError("访问网络出现错误！")
                else showError(it.message ?: "网络错误！")
            }.subscribeOnMain { addDisposable(it) }
        }
    }

    private fun ui() {
        // The gradient runs from (0,0) to (1000,100) and is clamped past its end, so wider buttons
        // keep the end color.
        act.submit.setBackgroundShader(
            LinearGradient(0f, 0f, 1000f, 100f,
                0xFFF79701.toInt(),
                0xFFE34A4E.toInt(),
                Shader.TileMode.CLAMP)
        )
        act.birthdayInfo.setOnClickListener { TipsActivity.show(ctx, R.string.birthday_tips, R.string.birthday_info) }
        act.statureInfo.setOnClickListener { TipsActivity.show(ctx, R.string.stature_tips, R.string.stature_info) }
        act.weightInfo.setOnClickListener { TipsActivity.show(ctx, R.string.weight_tips, R.string.weight_info) }
        // A bottom sheet offers album, camera or cancel, and the sheet closes before either path
        // starts.
        act.pickImage.setOnClickListener { createBottomDialog(R.layout.dialog_choice_image, null, intArrayOf(R.id.cancel, R.id.camera, R.id.album), object : OnDialogItemClickedListener {
            override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                dialog.dismiss()
                if (clickedView.id == R.id.album) {
                    // Configures the shared ImagePicker for one image with a square rectangle
                    // crop. The focus box is 4/5 of the screen width, e.g. 864 px on a 1080 px
                    // screen, and the output is 500×500.
                    ImagePicker.getInstance()
                        .setImageLoader(PicassoImageLoader())
                        .setShowCamera(false)
                        .setCrop(true)
                        .setSaveRectangle(true)
                        .setMultiMode(false)
                        .setStyle(CropImageView.Style.RECTANGLE)
                        .setFocusWidth(Utility.getScreenWidth(ctx) * 4 / 5)
                        .setFocusHeight(Utility.getScreenWidth(ctx) * 4 / 5)
                        .setOutPutX(500)
                        .setOutPutY(500)
                    // Request 100 returns through onImagePicked via its @ActivityResult
                    // annotation.
                    startActivityForResult(Intent(ctx, ImageGridActivity::class.java), 100)
                } else if (clickedView.id == R.id.camera) {
                    // The permission result for 101 is dispatched to doTakePhoto via its
                    // @RequestPermissionResult annotation.
                    RequestPermissionResultDispatch.requestPermissions(act, 101, arrayOf(Manifest.permission.CAMERA))
                }
            }
        }).show() }
        // The picker starts at the current birthday, or at today when there is none. Future dates
        // are blocked. Months are zero-based in both DatePicker and Calendar, so they pass
        // straight through.
        act.birthdayPanel.setOnClickListener {
            if (calendar == null) calendar = Calendar.getInstance()
            calendar?.run {
                val dialog = DatePickerDialog(ctx, AlertDialog.THEME_HOLO_LIGHT, { _, year, month, day ->
                    calendar?.set(Calendar.YEAR, year)
                    calendar?.set(Calendar.MONTH, month)
                    calendar?.set(Calendar.DAY_OF_MONTH, day)
                    act.birthday.text = calendar.kdate()
                }, get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH))
                dialog.setTitle("设置生日")
                dialog.datePicker.maxDate = System.currentTimeMillis()
                dialog.show()
            }
        }
        // Any edit to these fields or to the gender choice marks the profile as modified.
        act.nickname.onChanged { modified = true }
        act.stature.onChanged { modified = true }
        act.weight.onChanged { modified = true }
        act.sbp.onChanged { modified = true }
        act.dbp.onChanged { modified = true }
        act.gender.setOnCheckedChangeListener { _, _ -> modified = true }
        act.submit.setOnClickListener { save() }
    }

    /**
     * Copies the cached user info into the form and the fields above. Nothing changes when there
     * is no cached user.
     */
    private fun data() {
        Application.application.userInfo?.run {
            // A blank headUrl skips loading, leaving whatever the layout shows.
            if (!headUrl.isNullOrBlank())
                Glide.with(ctx)
                    .load(headUrl)
                    .apply(RequestOptions().placeholder(R.drawable.default_avatar).circleCrop().transform(CircleCrop()))
                    .into(act.avatar)
            act.nickname.setText(this.nickname)
            // Any other sex value leaves both buttons unchecked, so save() treats gender as
            // missing.
            when (this.sex) {
                "男"    -> act.male.isChecked = true
                "女"    -> act.female.isChecked = true
            }
            // calendar stays null when the user has no birth date.
            this.birth?.let { this@AccountActivity.calendar = Calendar.getInstance().apply { time = it } }
            act.birthday.text = this.birth?.kdate() ?: ""
            // Null numbers become blank text, which save() reads as -1 (missing).
            act.stature.setText(this.height?.toString() ?: "")
            act.weight.setText(this.weight?.toString() ?: "")
            act.sbp.setText(this.sbp?.toString() ?: "")
            act.dbp.setText(this.dbp?.toString() ?: "")
            this@AccountActivity.userInfoId = userInfoId
            // Clears the flag set by the listeners during the setText calls above.
            this@AccountActivity.modified = false
        }
    }

    /**
     * Both the album picker and the camera crop use request 100, so every new avatar arrives here.
     * Only the first returned item is decoded and uploaded.
     */
    @ActivityResult(requestCode = 100)
    private fun onImagePicked(code: Int, data: Intent?) {
        if (data != null) {
            val items = data.getSerializableExtra("extra_result_items") as ArrayList<ImageItem>?
            if (items?.size ?: 0 > 0) {
                val uri = Uri.fromFile(File(items!![0].path))
                Drawables.decodeUriAsBitmap(this, uri)?.let { saveImage(it) }
            }
        }
    }

    @RequestPermissionResult(requestCode = 101)
    fun doTakePhoto() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(ctx.packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = File(ctx.getExternalFilesDir(null), "image.jpg")
            } catch (ex: IOException) {
                // Error occurred while creating the File
            }
            cameraFile = photoFile
            // Continue only if the File was successfully created
            if (photoFile != null) {
                val photoURI = FileProvider.getUriForFile(this, "com.melvira.emphealth.fileprovider", photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                // Request 102 returns through onPhotoTaken.
                startActivityForResult(takePictureIntent, 102)
            }
        }
    }

    @ActivityResult(requestCode = 102)
    fun onPhotoTaken(code: Int, data: Intent?) {
        // A cancelled capture leaves an earlier photo in the file, so only RESULT_OK goes on.
        if (code != RESULT_OK) return
        // The captured file is preset as the selected image and opened in the crop screen under
        // request 100, so the cropped result reaches onImagePicked.
        cameraFile?.run {
            if (exists()) {
                ImagePicker.getInstance()
                    .setSelectedImages(listOf(ImageItem(cameraFile?.absolutePath)))
                    .setImageLoader(PicassoImageLoader())
                    .setCrop(true)
                    .setSaveRectangle(true)
                    .setMultiMode(false)
                    .setStyle(CropImageView.Style.RECTANGLE)
                    .setFocusWidth(Utility.getScreenWidth(act) * 4 / 5)
                    .setFocusHeight(Utility.getScreenWidth(act) * 4 / 5)
                    .setOutPutX(500)
                    .setOutPutY(500)
                startActivityForResult(Intent(act, ImageCropActivity::class.java), 100)
            }
        }
    }

    /**
     * The bitmap is compressed to JPEG at quality 60 inside the observable, then uploaded as the
     * multipart "multipartFile" with type "ECG". On success, the returned URL is kept for the next
     * save and `modified` is set, so back offers to save. The new avatar is also shown.
     */
    private fun saveImage(bitmap: Bitmap) {
        callApi(Observable.create<ByteArray> {
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream)
            it.onNext(stream.toByteArray())
            it.onComplete()
        }.flatMap {
            val requestFile: RequestBody = RequestBody.create("image/jpg".toMediaTypeOrNull(), it)
            val body = MultipartBody.Part.createFormData("multipartFile", "avatar.png", requestFile)
            val types = MultipartBody.Part.createFormData("type", "ECG")
            UserApi.api.uploadFile(body, types)
        }) {
            this.avatarUrl = it.fileUrl
            modified = true
            Glide.with(ctx)
                .load(it.fileUrl)
                .apply(RequestOptions().placeholder(R.drawable.default_avatar).circleCrop().transform(CircleCrop()))
                .into(act.avatar)
        }
    }
}

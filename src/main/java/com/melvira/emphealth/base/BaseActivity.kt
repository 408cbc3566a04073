/*
 * Wraps each screen's layout in a vertical root under a custom action-bar title bar, colours the
 * status and navigation bars, and hides the soft keyboard when the user taps or touches outside an
 * input. Both content setters call initTitlebarAction, which finds the title, left and right views
 * that the setTitle overloads then fill through Sketch. Both also set the auto-hide mode, which
 * dispatchTouchEvent reads. callApi shows a wait dialog and passes each subscription to
 * addDisposable; onDestroy disposes every recorded subscription and unregisters the two protected
 * disposables from RxBus2. Activity and permission results are forwarded to the uiparts
 * dispatchers.
 */
package com.melvira.emphealth.base

import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.dylan.common.data.StrUtil
import com.dylan.common.rx.RxBus2
import com.dylan.common.sketch.Dialogs
import com.dylan.common.sketch.Sketch
import com.dylan.common.utils.Utility
import com.dylan.uiparts.activity.ActivityResultDispatch
import com.dylan.uiparts.activity.RequestPermissionResultDispatch
import com.melvira.emphealth.R
import com.melvira.emphealth.toastex
import com.yunsean.dynkotlins.extensions.Observer2Subscriber
import com.yunsean.dynkotlins.extensions.withNext
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.LinkedHashSet

open class BaseActivity : AppCompatActivity(), Observer2Subscriber {
    /**
     * Created on the first addDisposable call. Being a LinkedHashSet, cancelDisposable disposes
     * entries in the order they were added.
     */
    private var rxDisposables: MutableSet<Disposable>? = null
    /**
     * Subclasses assign these two; onDestroy passes both to RxBus2 unregister, whether or not they
     * were set.
     */
    protected var compositeDisposable: CompositeDisposable? = null
    protected var disposable: Disposable? = null

    val act: BaseActivity get () { return this }
    val ctx: BaseActivity get () { return this }

    private var titlebarName: View? = null
    private var titlebarLeft: View? = null
    private var titlebarRight: View? = null
    /**
     * Starts as Never, so no touches are intercepted until a content setter runs; both content
     * setters switch it to WhenClick.
     */
    private var mHideSoftInputMode = AutoHideSoftInputMode.Never

    override fun onDestroy() {
        // Unregistering and disposing happen before super.onDestroy, so subscriptions stop while
        // the activity's views still exist.
        RxBus2.getDefault().unregister(compositeDisposable)
        RxBus2.getDefault().unregister(disposable)
        cancelDisposable()
        super.onDestroy()
    }

    // Keeps the font scale at 1 regardless of the system font size setting
    override fun getResources(): Resources {
        val res = super.getResources()
        if (res != null && res.configuration.fontScale != 1f) {
            val config = res.configuration
            config.fontScale = 1f
            res.updateConfiguration(config, res.displayMetrics)
        }
        return res
    }

    /**
     * A plain setContentView call from a subclass always gets the layout_titlebar_history title
     * bar.
     */
    override fun setContentView(layoutResID: Int) {
        setContentView(layoutResID, R.layout.layout_titlebar_history)
    }

    fun setContentView(layoutResID: Int, titlebarResId: Int, statusBarColor: Int? = null) {
        // fitsSystemWindows pads the content below the status bar, even though the
        // layout-fullscreen flags set below let the window draw under it.
        val rootView = LinearLayout(this)
        rootView.orientation = LinearLayout.VERTICAL
        rootView.clipToPadding = true
        rootView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        rootView.fitsSystemWindows = true

        val inflater = layoutInflater
        // attachToRoot is false, so LinearLayout params are generated from the layout's attributes
        // and the view is then added explicitly.
        val contentView = inflater.inflate(layoutResID, rootView, false)
        rootView.addView(contentView)
        super.setContentView(rootView)

        actionBar?.hide()

        window?.let {
            it.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or  WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            // The light-status-bar flag (dark icons) exists only from API 23; older versions get
            // just the layout flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                it.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            } else {
                it.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
            it.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS or
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            // A null statusBarColor falls back to the colorTitlebar resource.
            it.statusBarColor = statusBarColor ?: ContextCompat.getColor(ctx, R.color.colorTitlebar)
            it.navigationBarColor = Color.TRANSPARENT
        }

        // The title bar is the support action bar's custom view, so title views are looked up
        // there rather than in the content.
        supportActionBar?.let {
            it.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            it.setCustomView(titlebarResId)
            initTitlebarAction(it.customView)
            it.elevation = 0f;
        }

        // No parent is passed, so getRootView returns the LinearLayout built above and the whole
        // content area becomes clickable.
        setAutoHideSoftInput(AutoHideSoftInputMode.WhenClick)
    }

    fun setContentViewNoTitlebar(layoutResID: Int, statusBarColor: Int = Color.TRANSPARENT) {
        // Nothing is wrapped here, so title views are only found if the layout itself contains
        // titlebar_name, titlebar_left or titlebar_right.
        super.setContentView(layoutResID)
        initTitlebarAction(getRootView())
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window?.let {
                it.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or  WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                it.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                it.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                it.statusBarColor = statusBarColor
                it.navigationBarColor = Color.TRANSPARENT
            }
        }
        setAutoHideSoftInput(AutoHideSoftInputMode.WhenClick)
    }

    /**
     * A null view returns early and keeps any previously bound title views. The right view's id
     * comes from the uiparts R class, the others from the app's R.
     */
    private fun initTitlebarAction(customView: View?) {
        customView?: return
        titlebarName = customView.findViewById(R.id.titlebar_name)
        titlebarLeft = customView.findViewById(R.id.titlebar_left)
        titlebarRight = customView.findViewById(com.dylan.uiparts.R.id.titlebar_right)
        titlebarLeft?.setOnClickListener { doLeft() }
        titlebarRight?.setOnClickListener { doRight() }
    }

    protected open fun doLeft() {
        onBackPressed()
    }

    protected open fun doRight() { }

    /**
     * Shows only the title text; both side buttons are hidden.
     */
    protected fun setTitle(title: String) {
        Sketch.set_tv(titlebarName, title)
        Sketch.set_visible(false, titlebarLeft, titlebarRight)
    }

    protected fun setTitle(title: String, showBack: Boolean) {
        setTitle(title, showBack, null, 0)
    }

    protected fun setTitle(title: String, showBack: Boolean, right: String?) {
        setTitle(title, showBack, right, 0)
    }

    /**
     * The right button is shown when the right text is non-blank or rightResId is non-zero. For
     * example, setTitle("Home", true, "Save") shows the back arrow and "Save", with rightResId 0.
     */
    protected fun setTitle(title: String, showBack: Boolean, right: String? = null, rightResId: Int = 0) {
        Sketch.set_tv(titlebarName, title)
        Sketch.set_visible(titlebarRight, false)
        Sketch.set_visible(titlebarLeft, showBack)
        if (showBack) Sketch.set_leftDrawable(titlebarLeft, R.drawable.titlebar_back_white)
        if (StrUtil.isNotBlank(right) || rightResId != 0) {
            Sketch.set_visible(titlebarRight, true)
            Sketch.set_tv(titlebarRight, right)
            Sketch.set_rightDrawable(titlebarRight, rightResId)
        } else
            Sketch.set_visible(titlebarRight, false)
    }

    /**
     * Custom left text or icon replaces the back arrow, but a click still goes to doLeft, which
     * defaults to onBackPressed.
     */
    protected fun setTitle(title: String, left: String, leftResId: Int, right: String? = null, rightResId: Int = 0) {
        Sketch.set_tv(titlebarName, title)
        if (StrUtil.isNotBlank(left) || leftResId != 0) {
            Sketch.set_visible(titlebarLeft, true)
            Sketch.set_tv(titlebarLeft, left)
            Sketch.set_leftDrawable(titlebarLeft, leftResId)
        } else
            Sketch.set_visible(titlebarLeft, false)
        if (StrUtil.isNotBlank(right) || rightResId != 0) {
            Sketch.set_visible(titlebarRight, true)
            Sketch.set_tv(titlebarRight, right)
            Sketch.set_rightDrawable(titlebarRight, rightResId)
        } else
            Sketch.set_visible(titlebarRight, false)
    }

    /**
     * Returns the first child of the content frame. After setContentView this is the wrapping
     * LinearLayout; after setContentViewNoTitlebar it is the inflated layout's root. It returns
     * null before any content is set.
     */
    protected fun getRootView(): View? {
        val contentView = findViewById<View>(android.R.id.content)
        if (contentView != null && contentView is ViewGroup)
            if (contentView.childCount > 0)
                return contentView.getChildAt(0)
        return null
    }

    enum class AutoHideSoftInputMode { Never, WhenTouch, WhenClick }

    protected open fun onAutoHideClicked() {}

    /**
     * Only WhenClick installs a listener here; WhenTouch is handled in dispatchTouchEvent. A
     * listener installed earlier stays on its view when the mode changes.
     */
    protected fun setAutoHideSoftInput(mode: AutoHideSoftInputMode, parentView: View? = null) {
        mHideSoftInputMode = mode
        if (AutoHideSoftInputMode.WhenClick == mode) {
            // If neither a parent view nor a root exists, the mode is stored and nothing else
            // happens.
            val view: View = parentView ?: getRootView() ?: return
            view.isClickable = true
            // Fires only when a tap reaches this view, meaning no clickable child consumed it.
            view.setOnClickListener {
                Utility.hideSoftKeyboard(this)
                onAutoHideClicked()
            }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Checked only on ACTION_DOWN. The event is still passed to super afterwards, so the
        // touched view receives it as usual.
        if (mHideSoftInputMode == AutoHideSoftInputMode.WhenTouch) {
            if (ev.action == MotionEvent.ACTION_DOWN) {
                val v: View? = currentFocus
                if (isShouldHideInput(v, ev)) {
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    // v is non-null here because isShouldHideInput returns true only for an
                    // EditText.
                    imm.hideSoftInputFromWindow(v!!.windowToken, 0)
                    onAutoHideClicked()
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    // True when the focused view is an EditText and the touch falls outside its bounds
    private fun isShouldHideInput(v: View?, event: MotionEvent): Boolean {
        if (v != null && v is EditText) {
            val leftTop = intArrayOf(0, 0)
            v.getLocationInWindow(leftTop)
            val left = leftTop[0]
            val top = leftTop[1]
            val bottom = top + v.height
            val right = left + v.width
            // The comparisons are strict, so a touch exactly on an edge counts as outside. For
            // example, with left 100 and width 200, x = 100 hides the keyboard and x = 150 does
            // not.
            return !(event.x > left && event.x < right && event.y > top && event.y < bottom)
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // super runs first, then the result is forwarded to ActivityResultDispatch with this
        // activity.
        ActivityResultDispatch.onActivityResult(act, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        RequestPermissionResultDispatch.onRequestPermissionsResult(act, requestCode, permissions, grantResults)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home item calls finish directly, whereas the title bar's left button goes through
        // onBackPressed.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else
            super.onOptionsItemSelected(item)
    }

    fun showError(message: String) { toastex(message, R.drawable.ic_close_white_24dp) }

    fun showInfo(message: String) { toastex(message) }

    protected fun <T> callApi(observable: Observable<T>, callback: (T) -> Unit) {
        // The dialog is shown before subscribing and is dismissed on both the next and error
        // paths.
        var progressDialog = Dialogs.showWait(act)
        observable.withNext {
            progressDialog.dismiss()
            callback.invoke(it)
        }.error {
            progressDialog.dismiss()
            // Falls back to a fixed message when the throwable has no message.
            showError(it.message ?: "网络错误！")
        }.subscribeOnMain {
            // Registering the subscription lets onDestroy dispose it if the activity closes
            // mid-request.
            addDisposable(it)
        }
    }

    /**
     * Both callApi forms compile to the same JVM signature (Observable, function), so this one is
     * renamed to avoid the clash.
     */
    @JvmName("callApiOn")
    protected fun <T> Observable<T>.callApi(callback: (T) -> Unit) = callApi(this, callback)

    /**
     * These three methods synchronize on the activity, so add, remove and cancel never interleave.
     */
    @Synchronized
    override fun addDisposable(disposable: Disposable) {
        if (rxDisposables == null) {
            rxDisposables = LinkedHashSet()
        }
        rxDisposables?.add(disposable)
    }

    @Synchronized
    override fun removeDisposable(disposable: Disposable) {
        // Does nothing when no disposable has been added yet.
        rxDisposables?.remove(disposable)
    }

    @Synchronized
    protected fun cancelDisposable(){
        rxDisposables?.forEach {
            it.dispose()
        }
    }
}

package com.melvira.emphealth.base

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dylan.common.rx.RxBus2
import com.dylan.uiparts.activity.ActivityResultDispatch
import com.dylan.uiparts.activity.RequestPermissionResultDispatch
import com.melvira.emphealth.R
import com.melvira.emphealth.toastex
import com.yunsean.dynkotlins.extensions.Observer2Subscriber
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.LinkedHashSet

/**
 * A tab's screen inside MainActivity: inflates layoutResId, and disposes its bus subscriptions and
 * requests with its view.
 */
abstract class BaseFragment : Fragment(), Observer2Subscriber {
    abstract val layoutResId: Int

    /** The inflated root view, null once the view is destroyed. */
    var rootView: View? = null
    protected var disposiable: CompositeDisposable? = null
    private var rxDisposables: MutableSet<Disposable>? = null

    /**
     * The fragment's own root view: lookups through it find this fragment's views even where
     * another fragment of the same activity uses the same id.
     */
    val act: View get() = requireView()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(layoutResId, container, false)
        return rootView
    }

    override fun onDestroyView() {
        RxBus2.getDefault().unregister(disposiable)
        disposiable = null
        cancelDisposable()
        rootView = null
        super.onDestroyView()
    }

    /** Shows the title on a title bar inside this fragment's layout, if it has one. */
    protected fun setTitle(title: String, showBack: Boolean = false) {
        rootView?.findViewById<TextView>(R.id.titlebar_name)?.text = title
        rootView?.findViewById<View>(R.id.titlebar_left)?.visibility = if (showBack) View.VISIBLE else View.GONE
    }

    fun showError(message: String) { requireContext().toastex(message, R.drawable.ic_close_white_24dp) }

    fun showInfo(message: String) { requireContext().toastex(message) }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ActivityResultDispatch.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        RequestPermissionResultDispatch.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    @Synchronized
    override fun addDisposable(disposable: Disposable) {
        if (rxDisposables == null) {
            rxDisposables = LinkedHashSet()
        }
        rxDisposables?.add(disposable)
    }

    @Synchronized
    override fun removeDisposable(disposable: Disposable) {
        rxDisposables?.remove(disposable)
    }

    @Synchronized
    protected fun cancelDisposable() {
        rxDisposables?.forEach {
            it.dispose()
        }
        rxDisposables?.clear()
    }
}

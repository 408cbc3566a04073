/*
 * Runs the app's main screen: a five-tab host whose tabs map to layout container ids, with each
 * tab's fragment created the first time that tab is selected. onCreate builds the tabs, wires the
 * separate sport button, asks for Bluetooth to be enabled and shows a consent dialog until it is
 * accepted. onResume checks the login token with the server and picks the sport button's icon and
 * behaviour from the saved device name. A failed token check with no error message clears the
 * stored session and device and sends the user to the login screen.
 */
package com.melvira.emphealth.ui

import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentTransaction

import com.dylan.common.sketch.Animations
import com.dylan.common.utils.Utility
import com.dylan.uiparts.tabhost.TabHost
import com.melvira.emphealth.Application
import com.melvira.emphealth.R
import com.melvira.emphealth.api.UserApi
import com.melvira.emphealth.base.BaseActivity
import com.melvira.emphealth.base.BaseFragment
import com.melvira.emphealth.fragment.HistoryFragment
import com.melvira.emphealth.fragment.MeasureFragment
import com.melvira.emphealth.fragment.SelfFragment
import com.melvira.emphealth.fragment.SettingFragment
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.melvira.emphealth.watch.SportActivity
import com.melvira.emphealth.watch.WatchEcgActivity
import com.yunsean.dynkotlins.extensions.OnDialogItemClickedListener
import com.yunsean.dynkotlins.extensions.createDialog
import com.yunsean.dynkotlins.extensions.withNext

import java.net.SocketTimeoutException

import kotlinx.android.synthetic.main.activity_main.*

import org.jetbrains.anko.find
import org.jetbrains.anko.imageResource

class MainActivity : BaseActivity(), TabHost.OnTabChangeListener {

    companion object {
        /**
         * The three arrays are parallel and indexed by tab position, so an entry added to one
         * needs a matching entry at the same index in the others; tabTitle also supplies each
         * tab's tag.
         */
        private val tabResId = arrayOf<Int>(
                R.drawable.tab_measure, R.drawable.tab_history, R.drawable.tab_sport, R.drawable.tab_setting, R.drawable.tab_self
        )
        private val tabTitle = arrayOf<String>(
                "测量", "健康管理", "", "设置", "个人中心"
        )
        private val tabIds = intArrayOf(
                R.id.measure, R.id.history, R.id.tab_sport, R.id.setting, R.id.self
        )
    }

    /**
     * Set in onResume from the stored device name; the sport button opens SportActivity only while
     * this is true.
     */
    private var sportModeFlag = false
    /**
     * Time in ms of the last back press that showed the exit hint; starting at zero makes the
     * first press always show the hint.
     */
    private var touchTime = 0L
    private var waitTime = 2000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("process", "MainActivity onCreate")
        Log.e("process", "MainActivity pid is " + Process.myPid())
        setContentView(R.layout.activity_main)
        setAutoHideSoftInput(BaseActivity.AutoHideSoftInputMode.WhenTouch)
        setTitle(tabTitle[0])
        // initTabs must run after setContentView because it reaches the tab host through the
        // inflated layout.
        initTabs()

        ui()

        // The Bluetooth-enable prompt is requested, with request code 102, each time this activity
        // is created.
        startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 102)

        privilege()
    }

    private fun initTabs() {
        act.tabhost.setup()

        val inflater: LayoutInflater = LayoutInflater.from(ctx)
        // Iterates over every index of tabTitle, so tabResId and tabIds must be at least as long.
        for (i in 0..tabTitle.size - 1) {
            val indicatorView = inflater.inflate(R.layout.tabitem_main, null)
            indicatorView.findViewById<ImageView>(R.id.icon)?.run {
                this.imageResource = tabResId[i];
            }
            indicatorView.findViewById<TextView>(R.id.text)?.run {
                this.setText(tabTitle[i]);
            }
            // Each tab's content is the container view with the id from tabIds; onTabChanged later
            // places that tab's fragment into the same container.
            tabhost.addTab(tabhost.newTabSpec(tabTitle[i])
                    .setIndicator(indicatorView).setContent(tabIds[i]))
        }
        act.tabhost.setOnTabChangedListener(this);
        act.tabhost.setCurrentTab(0);

        // Called directly so the first tab's fragment, title and indicator animation are set up at
        // start.
        onTabChanged(tabTitle[0]);
        val mDisplayMetrics = DisplayMetrics();
        windowManager.defaultDisplay.getMetrics(mDisplayMetrics);
        act.tabhost.initSwitchAnimation(mDisplayMetrics.widthPixels);
    }

    private fun ui() {
        act.tab_sport2.requestFocus()
        act.tab_sport2.setOnClickListener {
            if (sportModeFlag) {
                startActivity(Intent(this, SportActivity::class.java))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        checkToken()

        // A null preference becomes an empty string, which takes the else branch and turns sport
        // mode on.
        val deviceName = PreferencesProviderUtils.getString(Application.application, "def2", "device.name", "") ?: ""
        // For this device the button shows a heart icon and tapping it does nothing.
        if (deviceName == "RecoveryPlusH1") {
            act.tab_sport2.imageResource = R.drawable.tabheart
            sportModeFlag = false
        } else {
            act.tab_sport2.imageResource = R.drawable.tab_sport
            sportModeFlag = true
        }
    }

    /**
     * Only failures are acted on; a successful response needs no handling, and the subscription is
     * passed to addDisposable.
     */
    private fun checkToken() {
        UserApi.api.expireToken2(Application.application.userToken)
                .withNext {  }
                .error {
                    // A timeout only shows a message and never logs the user out.
                    if (it is SocketTimeoutException) {
                        showError("访问网络出现错误！")
                    } else {
                        showError(it.message ?: "网络错误！")
                        // An error without a message is treated as an expired login
                        if (it.message == null) {
                            showError("身份过期，请重新登录")
                            // Token, user info, service setup, saved device name and bssid are all
                            // cleared, so the next session starts with no device chosen.
                            Application.application.userToken = null
                            Application.application.userInfo = null
                            Application.application.setupService("", "")
                            PreferencesProviderUtils.putString(applicationContext, "def2", "device.name", "")
                            PreferencesProviderUtils.putString(applicationContext, "def2", "device.bssid", "")
                            startActivity(Intent(this, LoginActivity::class.java))
                            // Finishing here keeps the back button on the login screen from
                            // returning to this screen.
                            finish()
                        } else if (it.message == "Unable to resolve host \"server.example\": No address associated with hostname") {
                            showError(it.message ?: "网络错误！")
                        } else {
                            showError(it.message ?: "网络错误！")
                        }
                    }
                }
                .subscribeOnMain {
                    addDisposable(it)
                }
    }

    private fun privilege() {
        // The dialog is shown on each creation until OK is pressed, since the flag is written only
        // on OK.
        if (!PreferencesProviderUtils.getBoolean(applicationContext, "def2", "privillegeAccepted", false)) {
            val dialog = createDialog(R.layout.dialog_privilege, null, intArrayOf(R.id.ok, R.id.cancel),
                    object : OnDialogItemClickedListener {
                        override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                            if (clickedView.getId() == R.id.cancel) {
                                dialog.dismiss()
                                // Declining closes the screen without saving the flag, so the
                                // dialog returns on the next launch.
                                finish()
                            } else if (clickedView.getId() == R.id.ok) {
                                PreferencesProviderUtils.putBoolean(applicationContext, "def2", "privillegeAccepted", true)
                                dialog.dismiss()
                            }
                        }
                    });
            val lp = dialog.window?.attributes;
            // Height is two thirds of the screen height, e.g. 1920 px gives 1280 px.
            lp?.height = Utility.screenHeight(ctx) * 2 / 3
            dialog.window?.setWindowAnimations(R.style.DialogBottomAnimate);
            dialog.onWindowAttributesChanged(lp)
            // Not cancelable, so back or an outside touch cannot close it without a choice.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Uses the current tab index rather than the tag to find the container; a fragment already in
     * it is left untouched, so each tab's fragment is built once.
     */
    override fun onTabChanged(tag: String) {
        Utility.hideSoftKeyboard(this)
        val fm = supportFragmentManager
        var fragment = fm.findFragmentById(tabIds[tabhost.currentTab]) as BaseFragment?
        val transaction = fm.beginTransaction()
        if (fragment == null) {
            val tabId = tabIds[tabhost.currentTab]
            // Any id without a fragment, such as the sport tab's, yields null.
            fragment = when (tabId) {
                R.id.measure -> MeasureFragment()
                R.id.history -> HistoryFragment()
                R.id.setting -> SettingFragment()
                R.id.self -> SelfFragment()
                else -> null
            }
            // The sport tab has no fragment and opens the ECG screen instead
            fragment?.run {
                transaction.replace(tabId, fragment, tag)
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                transaction.commit()
            } ?: startActivity(Intent(this, WatchEcgActivity::class.java))
        }
        setTitle(tabTitle[tabhost.currentTab])
        // The selected indicator scales up to 1.3 over 300 ms, then the listener scales it back to
        // 1 over 200 ms.
        tabhost.tabWidget.getChildAt(tabhost.currentTab).find<View>(R.id.contentView).let { view ->
            Animations.ScaleAnimation(view, 1f, 1.3f, 1f, 1.3f, 0.5f, 0.5f)
                    .duration(300).fillAfter(true).animationListener {
                Animations.ScaleAnimation(view, 1.3f, 1f, 1.3f, 1f, 0.5f, 0.5f)
                        .duration(200).fillAfter(true).start()
            }.start()
        }
    }

    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()
        // Example: with touchTime 0, a press at 10000 shows the hint and sets touchTime to 10000;
        // a press at 11500 is 1500 ms later and goes home; a press at 12500 shows the hint again.
        if (currentTime - touchTime >= waitTime) {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show()
            touchTime = currentTime;
        } else {
            // Sends the user to the home screen instead of finishing, so this activity stays in
            // its task.
            val home = Intent(Intent.ACTION_MAIN)
            home.addCategory(Intent.CATEGORY_HOME)
            startActivity(home)
        }
    }

}

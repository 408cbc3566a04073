/*
 * Builds the profile screen: it reads the saved device name and the current user from the
 * application object, shows avatar, nickname and app version, and wires each row to another
 * screen. ui() attaches click handlers and sets one-off values once the view exists. data() fills
 * in user details and runs again whenever a UserInfoChanged event arrives on RxBus2. onResume
 * rechecks the battery-optimization exemption so the battery row matches the current system
 * setting. Logout and an expired session both clear the stored token, user info, service setup and
 * device preferences before opening LoginActivity and finishing the host activity.
 */
package com.melvira.emphealth.fragment

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.dylan.common.rx.RxBus2
import com.dylan.common.sketch.Sketch
import com.melvira.emphealth.Application
import com.melvira.emphealth.R
import com.melvira.emphealth.base.BaseFragment
import com.melvira.emphealth.event.UserInfoChanged
import com.melvira.emphealth.service.RatebeltService
import com.melvira.emphealth.service.WatchService
import com.melvira.emphealth.ui.AboutActivity
import com.melvira.emphealth.ui.AccountActivity
import com.melvira.emphealth.ui.BindActivity
import com.melvira.emphealth.ui.DeviceActivity
import com.melvira.emphealth.ui.FeedbackActivity
import com.melvira.emphealth.ui.LoginActivity
import com.melvira.emphealth.ui.RestrateActivity
import com.melvira.emphealth.ui.TipsActivity
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.yunsean.dynkotlins.extensions.OnDialogItemClickedListener
import com.yunsean.dynkotlins.extensions.OnSettingDialogListener
import com.yunsean.dynkotlins.extensions.showDialog

class SelfFragment : BaseFragment() {
    override val layoutResId: Int = R.layout.fragment_self

    /**
     * ui() runs before data(), so click handlers and the rest-row visibility are set even when no
     * user is cached and data() does nothing.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle("设备连接", true)
        ui()
        data()
        // Two UserInfoChanged handlers are registered. The inner one re-runs data(), and its
        // result is passed, together with the earlier disposiable, as the third argument of the
        // outer registration, which refreshes the rest row from the saved device name. Both run on
        // every event, so they must stay cheap and repeatable.
        disposiable = RxBus2.getDefault().register(UserInfoChanged::class.java, {
            var deviceName = PreferencesProviderUtils.getString(Application.application, "def2", "device.name", "")?:""
            // The rest row is shown only when the stored device name is exactly RecoveryPlusH1; a
            // missing value falls back to an empty string and hides it.
            act.findViewById<TextView>(R.id.rest).visibility = if (deviceName == "RecoveryPlusH1") View.VISIBLE else View.GONE
        }, RxBus2.getDefault().register(UserInfoChanged::class.java, {
            data()
        }, disposiable))
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume rather than once, so after the user grants the exemption in
        // system settings and comes back, the battery row disappears. Below API 23 the exemption
        // does not exist and the row stays hidden.
        act.findViewById<TextView>(R.id.battery).visibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val pm = requireActivity().getSystemService(Context.POWER_SERVICE) as PowerManager//电池管理
            if (!pm.isIgnoringBatteryOptimizations(requireActivity().packageName)) View.VISIBLE else View.GONE
        } else View.GONE
    }

    private fun ui() {
        var deviceName = PreferencesProviderUtils.getString(Application.application, "def2", "device.name", "")?:""
        act.findViewById<TextView>(R.id.rest).visibility = if (deviceName == "RecoveryPlusH1") View.VISIBLE else View.GONE
        // Shows the installed versionName with a literal v in front.
        act.findViewById<TextView>(R.id.version).text = "v${requireActivity().packageManager.getPackageInfo(requireActivity().packageName, 0).versionName}"
        act.findViewById<TextView>(R.id.nickname).setOnClickListener {
            startActivity(Intent(requireActivity(), AccountActivity::class.java))
        }
        act.findViewById<TextView>(R.id.device).setOnClickListener {
            // A bound device of either service kind opens the device screen; with neither, the
            // user is sent straight to binding.
            if (RatebeltService.hasDevice(requireActivity()) || WatchService.hasDevice(requireActivity()))
                startActivity(Intent(requireActivity(), DeviceActivity::class.java))
            else
                startActivity(Intent(requireActivity(), BindActivity::class.java))
        }
        act.findViewById<TextView>(R.id.rest).setOnClickListener {
            // Unlike the device row, only a RatebeltService device counts here; otherwise a
            // confirm dialog offers to bind one.
            if (RatebeltService.hasDevice(requireActivity()))
                startActivity(Intent(requireActivity(), RestrateActivity::class.java))
            else requireActivity().showDialog(R.layout.dialog_confirm, object : OnSettingDialogListener {
                override fun onSettingDialog(dialog: Dialog, contentView: View) {
                    Sketch.set_tv(contentView, R.id.title, "提示")
                    Sketch.set_tv(contentView, com.dylan.uiparts.R.id.content, "您尚未绑定设备，是否立即绑定？")
                    Sketch.set_tv(contentView, R.id.cancel, "取消")
                    Sketch.set_tv(contentView, R.id.ok, "确定")
                }
            }, intArrayOf(R.id.ok, R.id.cancel), object : OnDialogItemClickedListener {
                override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                    dialog.dismiss()
                    // Both ok and cancel are registered as clickable, so every click dismisses the
                    // dialog and only ok goes on to BindActivity.
                    if (clickedView.id != R.id.ok) return
                    startActivity(Intent(requireActivity(), BindActivity::class.java))
                }
            })
        }
        act.findViewById<TextView>(R.id.privacy).setOnClickListener {
            TipsActivity.show(requireActivity(), R.string.privacy_tips, R.string.privacy_info, "隐私政策")
        }
        act.findViewById<TextView>(R.id.about).setOnClickListener {
            startActivity(Intent(requireActivity(), AboutActivity::class.java))
        }
        act.findViewById<TextView>(R.id.feedback).setOnClickListener {
            startActivity(Intent(requireActivity(), FeedbackActivity::class.java))
        }
        // Logout resets the in-memory session, calls setupService with empty strings, blanks the
        // saved device name and bssid and sets mUserId to 0 before opening login. It then finishes
        // the host activity so back does not return to this screen.
        act.findViewById<TextView>(R.id.logout).setOnClickListener {
            Application.application.userToken = null
            Application.application.userInfo = null
            Application.application.setupService("", "")
            PreferencesProviderUtils.putString(Application.application, "def2", "device.name", "")
            PreferencesProviderUtils.putString(Application.application, "def2", "device.bssid", "")
            PreferencesProviderUtils.putLong(Application.application, "def2","mUserId",0L)
            startActivity(Intent(requireActivity(), LoginActivity::class.java))
            activity?.finish()
        }
        act.findViewById<TextView>(R.id.battery).setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val pm = requireActivity().getSystemService(Context.POWER_SERVICE) as PowerManager//电池管理
                // Nothing happens when the app is already exempt or the API level is below 23; the
                // row is normally hidden in those cases anyway.
                if (!pm.isIgnoringBatteryOptimizations(requireActivity().packageName)) {
                    requireActivity().showDialog(R.layout.dialog_confirm, object : OnSettingDialogListener {
                        override fun onSettingDialog(dialog: Dialog, contentView: View) {
                            Sketch.set_tv(contentView, R.id.title, "提示")
                            Sketch.set_tv(contentView, com.dylan.uiparts.R.id.content, "为了让示例应用能在后台持续运行，建议忽略该应用的电量优化。")
                            Sketch.set_tv(contentView, R.id.cancel, "不用了")
                            Sketch.set_tv(contentView, R.id.ok, "现在设置")
                        }
                    }, intArrayOf(R.id.ok, R.id.cancel), object : OnDialogItemClickedListener {
                        override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                            dialog.dismiss()
                            if (clickedView.id != R.id.ok) return
                            // The per-package request can throw, for example
                            // ActivityNotFoundException when no activity handles that intent; the
                            // catch then opens the general battery-optimization list instead.
                            try {
                                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                                intent.data = Uri.parse("package:" + requireActivity().packageName)
                                startActivity(intent)
                            } catch (e: Exception) {
                                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                            }
                        }
                    })
                }
            }
        }
    }

    private fun data() {
        // Does nothing when no user is cached. A null nickname is treated as an expired session
        // and clears the same state as logout, except that mUserId is left unchanged.
        Application.application.userInfo?.apply {
            if(nickname==null){
                showError("身份过期，请重新登录")
                Application.application.userToken = null
                Application.application.userInfo = null
                Application.application.setupService("", "")
                PreferencesProviderUtils.putString(Application.application, "def2", "device.name", "")
                PreferencesProviderUtils.putString(Application.application, "def2", "device.bssid", "")
                startActivity(Intent(requireActivity(), LoginActivity::class.java))
                activity?.finish()
            }
            Log.e("0506", "it.headUrl" + headUrl + "     it.nickname" + nickname)
            // The avatar is loaded only for a non-blank URL, with default_avatar as the
            // placeholder and a circular crop; otherwise the ImageView is left as it is.
            if (headUrl != null && !headUrl!!.isBlank()) Glide.with(requireActivity())
                    .load(headUrl)
                    .apply(RequestOptions()
                            .placeholder(R.drawable.default_avatar)
                            .circleCrop()
                            .transform(CircleCrop()))
                    .into(act.findViewById<ImageView>(R.id.avatar))
            // A null nickname leaves the text empty.
            act.findViewById<TextView>(R.id.nickname).text = nickname
        }
    }
}

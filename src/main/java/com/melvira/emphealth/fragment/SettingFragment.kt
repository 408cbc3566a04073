/*
 * Shows the heart-rate settings (maximum and resting rate, automatic maximum, voice and the two
 * section screens) and keeps them in sync with stored preferences. data() fills the views from
 * preferences, and ui() wires the click handlers and the two rate fields. Each rate field commits
 * through a Runnable kept in its tag. That Runnable runs 3 s after the last edit, on the Done
 * action, from the keyboard listener's callback, or in onPause. A commit that changes a stored
 * rate writes it to the "def2" store, calls RatebeltService.ensureSections and shows a toast. A
 * MaxRateChanged event on RxBus2 refills the views through data().
 */
package com.melvira.emphealth.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import com.dylan.common.rx.RxBus2
import com.dylan.common.utils.Utility
import com.dylan.uiparts.checkbox.SwitchButton
import com.melvira.emphealth.Application
import com.melvira.emphealth.R
import com.melvira.emphealth.base.BaseFragment
import com.melvira.emphealth.event.MaxRateChanged
import com.melvira.emphealth.service.RatebeltService
import com.melvira.emphealth.toastex
import com.melvira.emphealth.ui.AerobicsActivity
import com.melvira.emphealth.ui.Section5Activity
import com.melvira.emphealth.ui.TipsActivity
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.melvira.emphealth.views.SoftKeyBoardListener
import com.yunsean.dynkotlins.extensions.onChanged
import com.yunsean.dynkotlins.extensions.readPref
import com.yunsean.dynkotlins.extensions.savePref
import com.yunsean.dynkotlins.extensions.text

class SettingFragment : BaseFragment() {
    override val layoutResId: Int = R.layout.fragment_setting

    private var keyboardListener: SoftKeyBoardListener? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        data()
        ui()
        // Every MaxRateChanged event re-runs data(), so the fields reload from preferences after
        // the maximum rate is changed elsewhere.
        disposiable = RxBus2.getDefault().register(MaxRateChanged::class.java, { data() }, disposiable)
    }

    override fun onPause() {
        // Runs the focused field's pending commit at once, so a value typed less than 3 s before
        // pausing is still saved.
        rootView?.findFocus()?.also { focus -> when(focus) { is EditText -> (focus.tag as? Runnable)?.run() } }
        super.onPause()
    }

    private fun ui() {
        // The callback commits the focused field's value in the same way onPause does.
        keyboardListener = SoftKeyBoardListener(activity, {
            rootView?.findFocus()?.also { focus -> when(focus) { is EditText -> (focus.tag as? Runnable)?.run() } }
        })
        act.findViewById<LinearLayout>(R.id.section5).setOnClickListener {
            startActivity(Intent(requireActivity(), Section5Activity::class.java))
        }
        act.findViewById<LinearLayout>(R.id.sections).setOnClickListener {
            startActivity(Intent(requireActivity(), AerobicsActivity::class.java))
        }
        act.findViewById<ImageView>(R.id.maxRateInfo).setOnClickListener {
            TipsActivity.show(requireActivity(), R.string.maxrate_tips, R.string.maxrate_info)
        }
        act.findViewById<ImageView>(R.id.restRateInfo).setOnClickListener {
            TipsActivity.show(requireActivity(), R.string.restrate_tips, R.string.restrate_info)
        }
        act.findViewById<ImageView>(R.id.section5Info).setOnClickListener {
            TipsActivity.show(requireActivity(), R.string.section5_tips, R.string.section5_info)
        }
        act.findViewById<ImageView>(R.id.sectionsInfo).setOnClickListener {
            TipsActivity.show(requireActivity(), R.string.sections_tips, R.string.sections_info)
        }
        act.findViewById<ImageView>(R.id.voiceInfo).setOnClickListener {
            TipsActivity.show(requireActivity(), R.string.voice_tips, R.string.voice_info)
        }
        act.findViewById<SwitchButton>(R.id.voice).setOnClickListener {
            // The flag is stored as the text "true" or "false", which data() reads back with
            // toBoolean().
            requireActivity().savePref("voice.play", act.findViewById<SwitchButton>(R.id.voice).isChecked.toString())
            if (act.findViewById<SwitchButton>(R.id.voice).isChecked) RatebeltService.ensureAerobics(requireActivity())
            // If the aerobics bounds are missing or not numeric, 111 and 140 are used.
            Application.application.setupAerobics(requireActivity().readPref("aerobics.min")?.toIntOrNull() ?: 111, requireActivity().readPref("aerobics.max")?.toIntOrNull() ?: 140, act.findViewById<SwitchButton>(R.id.voice).isChecked)
        }
        act.findViewById<SwitchButton>(R.id.autoCalc).setOnClickListener {
            // While automatic calculation is on, the max field cannot be edited by hand.
            act.findViewById<EditText>(R.id.maxRate).isEnabled = !act.findViewById<SwitchButton>(R.id.autoCalc).isChecked
            requireActivity().savePref("rate.max.auto", act.findViewById<SwitchButton>(R.id.autoCalc).isChecked.toString())
            if (act.findViewById<SwitchButton>(R.id.autoCalc).isChecked) {
                // Without a birth date this stops with a prompt, and the switch, the max field and
                // the saved flag go back to manual.
                if (Application.application.userInfo?.birth == null) {
                    act.findViewById<SwitchButton>(R.id.autoCalc).isChecked = false
                    act.findViewById<EditText>(R.id.maxRate).isEnabled = true
                    requireActivity().savePref("rate.max.auto", "false")
                    return@setOnClickListener requireActivity().toastex("请先设置个人信息！", R.drawable.ic_close_white_24dp)
                }
                val maxRate = RatebeltService.calcMax(requireActivity())
                // When the computed maximum equals the stored one, the handler stops here, so
                // sections are not rebuilt and no toast is shown.
                if (PreferencesProviderUtils.getInt(Application.application, "def2", "rate.max", 0) == maxRate) return@setOnClickListener
                act.findViewById<EditText>(R.id.maxRate).setText("$maxRate")
                PreferencesProviderUtils.putInt(Application.application, "def2", "rate.max", maxRate)
                RatebeltService.ensureSections(requireActivity(), true)
                requireActivity().toastex("设置已生效！")
            }
        }
        act.findViewById<EditText>(R.id.maxRate).also { text -> setup(text, onMaxRateChanged) }
        act.findViewById<EditText>(R.id.restRate).also { text -> setup(text, onRestRateChanged) }
    }

    // Applies the value 3 s after the last edit, or at once on the Done action
    private fun setup(edit: EditText, runnable: Runnable) {
        // Each change cancels the pending commit and schedules a new one, so only the last edit in
        // a 3 s pause is applied.
        edit.onChanged { edit.removeCallbacks(runnable); edit.postDelayed(runnable, 3000) }
        edit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                act.findViewById<EditText>(R.id.maxRate).removeCallbacks(runnable)
                runnable.run()
                Utility.hideSoftKeyboard(activity)
            }
            // Returning false leaves the editor action unconsumed, so the keyboard's default
            // handling still runs.
            false
        }
        // The tag is how onPause and the keyboard callback find this field's commit without
        // knowing which field has focus.
        edit.tag = runnable
    }

    /**
     * Clamps the maximum into (rest, 250] before saving it. Example: with the field empty and rest
     * at 75, the maximum becomes 195. A typed 300 becomes 250. A typed 70 with rest at 75 becomes
     * 76.
     */
    private val onMaxRateChanged = object : Runnable {
        override fun run() {
            var maxRate = act.findViewById<EditText>(R.id.maxRate).text().toIntOrNull() ?: 0
            val restRate = act.findViewById<EditText>(R.id.restRate).text().toIntOrNull() ?: 0
            if (maxRate <= restRate || maxRate > 250) {
                // 0 also covers an empty or non-numeric field, because toIntOrNull() falls back to
                // 0.
                if (maxRate == 0) maxRate = 195 else if (maxRate > 250) maxRate = 250
                if (maxRate <= restRate) maxRate = restRate + 1
                // The clamped value is written back into the field so the user sees what is
                // actually saved.
                act.findViewById<EditText>(R.id.maxRate).setText(maxRate.toString())
            }
            act.findViewById<EditText>(R.id.maxRate).removeCallbacks(this)
            // A missing stored value reads as 0, and 0 can never match the clamped maximum, so a
            // first commit always saves.
            if (PreferencesProviderUtils.getInt(Application.application, "def2", "rate.max", 0) == maxRate) return
            PreferencesProviderUtils.putInt(Application.application, "def2", "rate.max", maxRate)
            RatebeltService.ensureSections(requireActivity(), true)
            requireActivity().toastex("设置已生效！")
        }
    }
    /**
     * Clamps the resting rate to at least 50 and below the maximum. Example: with max 195, a typed
     * 40 becomes 50 and a typed 200 becomes 194. An empty field becomes 75. If the max field is
     * empty, 75 is kept, because the upper bound is skipped when maxRate is 0.
     */
    private val onRestRateChanged = object : Runnable {
        override fun run() {
            val maxRate = act.findViewById<EditText>(R.id.maxRate).text().toIntOrNull() ?: 0
            var restRate = act.findViewById<EditText>(R.id.restRate).text().toIntOrNull() ?: 0
            if (restRate < 50 || restRate >= maxRate) {
                restRate = if (maxRate == 0 || restRate == 0) 75 else if (restRate < 50) 50 else restRate
                if (restRate >= maxRate && maxRate != 0) restRate = maxRate - 1
                act.findViewById<EditText>(R.id.restRate).setText(restRate.toString())
            }
            act.findViewById<EditText>(R.id.restRate).removeCallbacks(this)
            // An unchanged resting rate ends here without rebuilding the sections.
            if (PreferencesProviderUtils.getInt(Application.application, "def2", "rate.rest", 0) == restRate) return
            PreferencesProviderUtils.putInt(Application.application, "def2", "rate.rest", restRate)
            RatebeltService.ensureSections(requireActivity(), true)
            requireActivity().toastex("设置已生效！")
        }
    }

    private fun data() {
        val autoCalc = requireActivity().readPref("rate.max.auto")?.toBoolean() ?: false
        // With auto on, the shown maximum is recalculated each time instead of read from storage.
        // The defaults of 195 and 75 match the values the commit Runnables fall back to.
        val maxRate = if (autoCalc) RatebeltService.calcMax(requireActivity()) else PreferencesProviderUtils.getInt(Application.application, "def2", "rate.max", 195)
        val restRate = PreferencesProviderUtils.getInt(Application.application, "def2", "rate.rest", 75)
        val voice = requireActivity().readPref("voice.play")?.toBoolean() ?: false
        act.findViewById<SwitchButton>(R.id.autoCalc).isChecked = autoCalc
        act.findViewById<EditText>(R.id.maxRate).setText("$maxRate")
        act.findViewById<EditText>(R.id.restRate).setText("$restRate")
        // Keeps the field's enabled state in line with the restored auto flag, as the autoCalc
        // click handler does.
        act.findViewById<EditText>(R.id.maxRate).isEnabled = !autoCalc
        act.findViewById<SwitchButton>(R.id.voice).isChecked = voice
    }
}

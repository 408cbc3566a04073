/*
 * Lets the user edit lower and upper heart-rate bounds for aerobic exercise, stored as the
 * preferences aerobics.min and aerobics.max. data() loads them (defaults 125 and 140) into two
 * fields and their BPM labels. setup() gives each field a checker that clamps against the other
 * field, saves, and marks the screen modified. Pending checks are flushed on pause or keyboard
 * callbacks via the field's tag. Backing out of a modified screen passes both bounds and
 * voice.play to Application.setupAerobics.
 */
package com.melvira.emphealth.ui

import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView

import com.dylan.common.utils.Utility
import com.melvira.emphealth.Application
import com.melvira.emphealth.R
import com.melvira.emphealth.base.BaseActivity
import com.melvira.emphealth.service.RatebeltService
import com.melvira.emphealth.toastex
import com.melvira.emphealth.views.SoftKeyBoardListener
import com.yunsean.dynkotlins.extensions.onChanged
import com.yunsean.dynkotlins.extensions.readPref
import com.yunsean.dynkotlins.extensions.savePref
import com.yunsean.dynkotlins.extensions.text
import kotlinx.android.synthetic.main.activity_aerobics.*

class AerobicsActivity : BaseActivity() {

    private var keyboardListener: SoftKeyBoardListener? = null
    // Set only after a checker saves a changed value; onBackPressed reads it.
    var modified = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aerobics)
        setTitle("有氧运动目标设置", true)
        setAutoHideSoftInput(AutoHideSoftInputMode.WhenTouch)
        data()
        ui()
    }

    // Stored values are read back rather than field text, so only saved, clamped bounds reach
    // Application.
    override fun onBackPressed() {
        if (modified) {
            val min = readPref("aerobics.min")?.toIntOrNull() ?: 125
            val max = readPref("aerobics.max")?.toIntOrNull() ?: 140
            val aerobicsPlay = (readPref("voice.play")?.toBoolean() ?: false)
            Application.application.setupAerobics(min, max, aerobicsPlay)
        }
        super.onBackPressed()
    }

    // Runs the focused field's pending checker at once, so an edit still inside its 3 s delay is
    // saved before the screen pauses.
    override fun onPause() {
        rootView?.findFocus()?.let {
            (it as? EditText)?.let {
                (it.tag as? Runnable)?.run()
            }
        }
        super.onPause()
    }

    private fun ui() {
        // Each time this listener calls back, the focused field's checker runs immediately, as in
        // onPause.
        keyboardListener = SoftKeyBoardListener(act) {
            rootView?.findFocus()?.let {
                (it as? EditText)?.let {
                    (it.tag as? Runnable)?.run()
                }
            }
        }
        act.findViewById<ImageView>(R.id.tips).setOnClickListener {
            TipsActivity.show(ctx, R.string.sections_tips, R.string.sections_info)
        }
        setup(act.minValue, "aerobics.min") {
            var min = it
            val max = act.maxValue.text().toIntOrNull() ?: 140
            // Example: entering 100 with max 140 gives 111; entering 150 gives 139, one below max.
            if (min < 110) min = 111
            else if (min >= max) min = max - 1
            act.minValue2.text = "${min}BPM"
            min
        }
        setup(act.maxValue, "aerobics.max") {
            var max = it
            val min = act.minValue.text().toIntOrNull() ?: 125
            // Example: entering 300 gives 250; entering 120 with min 125 gives 126, one above min.
            if (max > 250) max = 250
            else if (max <= min) max = min + 1
            act.maxValue2.text = "${max}BPM"
            max
        }
    }

    fun data() {
        val min = readPref("aerobics.min")?.toIntOrNull() ?: 125
        val max = readPref("aerobics.max")?.toIntOrNull() ?: 140
        act.minValue.setText(min.toString())
        act.maxValue.setText(max.toString())
        act.minValue2.text = "${min}BPM"
        act.maxValue2.text = "${max}BPM"
    }

    // The value is validated and saved 3 s after the last edit, on Done, or when the screen pauses.
    private fun setup(edit: EditText, key: String, clamp: (Int)-> Int) {
        val changeChecker = object : Runnable {
            override fun run() {
                // Empty or non-numeric text becomes 0, which the min clamp turns into 111 and the
                // max clamp into min + 1.
                var value = edit.text().toIntOrNull() ?: 0
                val newValue = clamp(value)
                if (value != newValue) {
                    edit.setText(newValue.toString())
                    value = newValue
                }
                // Drops any still-scheduled run of this checker, since it has just run now.
                edit.removeCallbacks(this)
                val lastValue = this@AerobicsActivity.readPref(key)?.toIntOrNull()
                // An unchanged value skips saving, the toast and the modified flag.
                if (lastValue == value) return
                this@AerobicsActivity.savePref(key, value.toString())
                // When ensureAerobics returns true, both fields and labels are reloaded from
                // preferences.
                if (RatebeltService.ensureAerobics(ctx)) data()
                modified = true
                this@AerobicsActivity.toastex("设置已生效！")
            }
        }
        edit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                act.restRate.removeCallbacks(changeChecker)
                changeChecker.run()
                Utility.hideSoftKeyboard(act)
            }
            false
        }
        // Every edit restarts the 3 s delay, so only the last edit in a burst is checked.
        edit.onChanged {
            edit.removeCallbacks(changeChecker)
            edit.postDelayed(changeChecker, 3000L)
        }
        // The tag lets onPause and the keyboard callback find this field's checker from the
        // focused view.
        edit.tag = changeChecker
    }

}

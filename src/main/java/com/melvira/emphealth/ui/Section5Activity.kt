/*
 * Lets the user edit the five heart-rate zone boundaries, which are stored as ints in the "def2"
 * preferences and bounded by the rest rate and the max rate. data() fills every field from
 * preferences, and each zone's lower-bound field then gets a Runnable from setup() that clamps the
 * typed value, saves it and refreshes the screen or notifies listeners. That Runnable runs 3 s
 * after the last edit, on the keyboard's Done action, from the keyboard listener and in onPause.
 * The keyboard listener and onPause reach it through the focused EditText's tag. onCreate calls
 * data() before ui(), so the first fill happens before any change listeners exist.
 */
package com.melvira.emphealth.ui

import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.dylan.common.rx.RxBus2
import com.dylan.common.utils.Utility
import com.melvira.emphealth.R
import com.melvira.emphealth.base.BaseActivity
import com.melvira.emphealth.event.Section5Changed
import com.melvira.emphealth.service.RatebeltService
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.melvira.emphealth.views.SoftKeyBoardListener
import com.yunsean.dynkotlins.extensions.onChanged

class Section5Activity : BaseActivity() {

    private var keyboardListener: SoftKeyBoardListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_section5)
        setTitle("心率区间设置", true)
        setAutoHideSoftInput(AutoHideSoftInputMode.WhenTouch);
        data()
        ui()
    }

    override fun onPause() {
        // Runs the focused field's pending commit right away, so a value typed less than 3 s
        // before leaving is still saved.
        getRootView()?.findFocus()?.let {
            if (it is EditText) {
                val r = it.tag
                if (r is Runnable) {
                    r.run()
                }
            }
        }
        super.onPause()
    }

    /**
     * key is the boundary this field edits, and minKey and maxKey are its neighbours; associated
     * shows the same boundary as the previous zone's upper limit.
     */
    private fun setup(edit: EditText, associated: TextView?, key: String, minKey: String, maxKey: String) {
        val onChangedTask = object : Runnable {
            override fun run() {
                var value = (edit.text.toString().toIntOrNull() ?: 0)
                val max = PreferencesProviderUtils.getInt(applicationContext, "def2", maxKey, 250)
                val min = PreferencesProviderUtils.getInt(applicationContext, "def2", minKey, 250)
                // The value must stay strictly between its neighbours: with level1=100 and
                // level3=140, typing 150 gives 139 and typing 90 gives 101. The lower clamp runs
                // last, so it wins if the neighbours are fewer than two apart.
                if (value >= max) {
                    value = max - 1
                    edit.setText(value.toString())
                }
                if (value <= min) {
                    value = min + 1
                    edit.setText(value.toString())
                }
                // Cancels any delayed run of this task still pending, so a direct run is not
                // repeated 3 s later.
                edit.removeCallbacks(this);

                val old = PreferencesProviderUtils.getInt(applicationContext, "def2", key, 100)
                // An unchanged value skips saving, the refresh and the toast.
                if (old == value) return
                associated?.setText(value.toString())
                PreferencesProviderUtils.putInt(applicationContext, "def2", key, value)
                // If ensureSections returns true, every field is reloaded from preferences;
                // otherwise only a Section5Changed event is posted.
                if (RatebeltService.ensureSections(ctx)) {
                    data()
                } else {
                    RxBus2.getDefault().post(Section5Changed())
                }
                showInfo("设置已生效！")
            }
        }
        edit.setOnEditorActionListener({ _: TextView?, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                act.findViewById<TextView>(R.id.restRate)?.removeCallbacks(onChangedTask);
                onChangedTask.run()
                Utility.hideSoftKeyboard(act)
            }
            // Returning false leaves the Done action to the default handling as well.
            return@setOnEditorActionListener false
        })
        // Debounce: each edit cancels the pending commit and schedules a new one 3000 ms later.
        edit.onChanged {
            edit.removeCallbacks(onChangedTask)
            edit.postDelayed(onChangedTask, 3000)
        }
        edit.tag = onChangedTask
    }

    private fun ui() {
        // When this listener's callback fires, the focused field commits at once instead of
        // waiting for the delay.
        keyboardListener = SoftKeyBoardListener(act) {
            getRootView()?.findFocus()?.let {
                if (it is EditText) {
                    val r = it.tag
                    if (r is Runnable) {
                        r.run()
                    }
                }
            }
        }
        // The boundaries form a chain of rest rate < level1 < … < level5 < max rate, so each field
        // is bounded by its neighbours in that chain. The Max fields are never set up and only
        // mirror values.
        setup(act.findViewById(R.id.section1Min), null, "section.level1", "rate.rest", "section.level2")
        setup(act.findViewById(R.id.section2Min), act.findViewById<TextView>(R.id.section1Max), "section.level2", "section.level1", "section.level3")
        setup(act.findViewById(R.id.section3Min), act.findViewById<TextView>(R.id.section2Max), "section.level3", "section.level2", "section.level4")
        setup(act.findViewById(R.id.section4Min), act.findViewById<TextView>(R.id.section3Max), "section.level4", "section.level3", "section.level5")
        setup(act.findViewById(R.id.section5Min), act.findViewById<TextView>(R.id.section4Max), "section.level5", "section.level4", "rate.max")
    }
    fun data() {
        // The return value is ignored here; this call only runs before the values are read.
        RatebeltService.ensureSections(ctx)

        val restRate = PreferencesProviderUtils.getInt(applicationContext, "def2", "rate.rest", 75)
        act.findViewById<TextView>(R.id.restRate)?.setText("静息心率：" + restRate + "次/分钟")
        val maxRate = PreferencesProviderUtils.getInt(applicationContext, "def2", "rate.max", 195)
        val level1 = PreferencesProviderUtils.getInt(applicationContext, "def2", "section.level1", 100)
        val level2 = PreferencesProviderUtils.getInt(applicationContext, "def2", "section.level2", 120)
        val level3 = PreferencesProviderUtils.getInt(applicationContext, "def2", "section.level3", 140)
        val level4 = PreferencesProviderUtils.getInt(applicationContext, "def2", "section.level4", 160)
        val level5 = PreferencesProviderUtils.getInt(applicationContext, "def2", "section.level5", 180)

        // Each boundary is shown twice: as zone N's maximum and as zone N+1's minimum.
        act.findViewById<EditText>(R.id.section1Min)?.setText(level1.toString())
        act.findViewById<EditText>(R.id.section1Max)?.setText(level2.toString())

        act.findViewById<EditText>(R.id.section2Min)?.setText(level2.toString())
        act.findViewById<EditText>(R.id.section2Max)?.setText(level3.toString())

        act.findViewById<EditText>(R.id.section3Min)?.setText(level3.toString())
        act.findViewById<EditText>(R.id.section3Max)?.setText(level4.toString())

        act.findViewById<EditText>(R.id.section4Min)?.setText(level4.toString())
        act.findViewById<EditText>(R.id.section4Max)?.setText(level5.toString())

        act.findViewById<EditText>(R.id.section5Min)?.setText(level5.toString())
        act.findViewById<EditText>(R.id.section5Max)?.setText(maxRate.toString())
    }
}

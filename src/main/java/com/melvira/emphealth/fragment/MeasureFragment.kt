/*
 * On every resume, reads the stored device name and hosts the belt measurement screen for
 * "RecoveryPlusH1" or the watch measurement screen for any other name. Remembering the last name
 * means a resume with an unchanged name does not replace the current child or discard its state.
 */
package com.melvira.emphealth.fragment

import com.melvira.emphealth.Application
import com.melvira.emphealth.R
import com.melvira.emphealth.base.BaseFragment
import com.melvira.emphealth.belt.BeltMeasureFragment
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.melvira.emphealth.watch.WatchMeasureFragment

/**
 * Description: 测量Fragment，主要承载手表与腰带的测量Fragment
 */
class MeasureFragment : BaseFragment() {
    override val layoutResId = R.layout.fragment_measure
    /**
     * Null before the first load, so the first resume always installs a child.
     */
    private var deviceName: String? = null

    override fun onResume() {
        super.onResume()
        loadFragment()
    }

    private fun loadFragment() {
        val name =
            PreferencesProviderUtils.getString(Application.application, "def2", "device.name", "") ?: ""
        // An empty name from the fallback also counts as a change, so it still shows the watch
        // screen.
        if (deviceName == name) return
        deviceName = name
        childFragmentManager.beginTransaction().apply {
            replace(
                R.id.content_layout,
                if (name == "RecoveryPlusH1") {
                    BeltMeasureFragment()
                } else {
                    WatchMeasureFragment()
                }
            )
            commit()
        }
    }
}

/*
 * Each time it resumes, reads the stored device name and shows a belt history list when the name
 * equals "RecoveryPlusH1", otherwise a watch history list. The last name it saw is kept, so the
 * child is replaced only when the stored name changes.
 */
package com.melvira.emphealth.fragment

import com.melvira.emphealth.Application
import com.melvira.emphealth.R
import com.melvira.emphealth.base.BaseFragment
import com.melvira.emphealth.belt.BeltHistoryFragment
import com.melvira.emphealth.util.pref.PreferencesProviderUtils
import com.melvira.emphealth.watch.WatchHistoryFragment

/**
 * Description: 历史记录Fragment，主要实现切换历史记录的列表Fragment
 */
class HistoryFragment : BaseFragment() {
    override val layoutResId = R.layout.fragment_history
    /**
     * Starts as null, which never equals a string, so the first resume always commits a
     * replacement.
     */
    private var deviceName: String? = null

    override fun onResume() {
        super.onResume()
        loadFragment()
    }

    private fun loadFragment() {
        // A missing or null value becomes an empty string, which selects the watch list.
        val name =
            PreferencesProviderUtils.getString(Application.application, "def2", "device.name", "") ?: ""
        if (deviceName == name) return
        deviceName = name
        childFragmentManager.beginTransaction().apply {
            replace(
                R.id.content_layout,
                if (name == "RecoveryPlusH1") {
                    BeltHistoryFragment()
                } else {
                    WatchHistoryFragment()
                }
            )
            commit()
        }
    }
}

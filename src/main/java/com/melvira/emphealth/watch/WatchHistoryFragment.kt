/*
 * Shows the watch history menu and turns four layout rows into launchers for the sport week,
 * health, Lorenz and ECG history screens. The click listeners are attached in onViewCreated, once
 * the layout named by layoutResId has been inflated, and each tap starts its screen from the host
 * activity.
 */
package com.melvira.emphealth.watch

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import com.melvira.emphealth.R
import com.melvira.emphealth.base.BaseFragment

import org.jetbrains.anko.find
import org.jetbrains.anko.startActivity

class WatchHistoryFragment : BaseFragment() {

    override val layoutResId = R.layout.fragment_watch_history

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs after the super call, so the rows are in place to be found.
        ui()
    }

    private fun ui() {
        // Each row opens its own history screen.
        act.find<LinearLayout>(R.id.sport).setOnClickListener {
            requireActivity().startActivity<SportWeekActivity>()
        }
        act.find<LinearLayout>(R.id.health).setOnClickListener {
            requireActivity().startActivity<HistoryHealthActivity>()
        }
        act.find<LinearLayout>(R.id.lorenz).setOnClickListener {
            requireActivity().startActivity<HistoryLorenzActivity>()
        }
        act.find<LinearLayout>(R.id.ecg).setOnClickListener {
            requireActivity().startActivity<EcgHistoryListActivity>()
        }
    }
}

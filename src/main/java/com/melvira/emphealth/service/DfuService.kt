package com.melvira.emphealth.service

import android.app.Activity
import com.melvira.emphealth.ui.UpdateActivity
import no.nordicsemi.android.dfu.DfuBaseService

/**
 * Sends the watch's firmware update; its notification opens the update screen.
 */
class DfuService : DfuBaseService() {
    override fun getNotificationTarget(): Class<out Activity> = UpdateActivity::class.java
}

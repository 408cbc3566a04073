/*
 * Shows the about screen by inflating its layout and setting its title through
 * BaseActivity.setTitle with the flag true.
 */
package com.melvira.emphealth.ui

import android.os.Bundle

import com.melvira.emphealth.R
import com.melvira.emphealth.base.BaseActivity

class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setTitle("关于我们", true)
    }
}

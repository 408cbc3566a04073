/*
 * Shows a titled page of tip text. show() puts two string resource IDs and a title into the
 * Intent, and onCreate reads them back. Missing IDs fall back to app_name and a missing title to
 * "健康监测".
 */
package com.melvira.emphealth.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.melvira.emphealth.R
import com.melvira.emphealth.base.BaseActivity

/**
 * 提示活动界面
 */
class TipsActivity : BaseActivity() {
    companion object {
        fun show(context: Context, titleResId: Int, contentResId: Int, title: String = "健康监测") {
            context.startActivity(Intent(context, TipsActivity::class.java)
                    .putExtra("title", titleResId)
                    .putExtra("content", contentResId)
                    .putExtra("titleName", title))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tips)
        setTitle(intent.getStringExtra("titleName") ?: "健康监测", true)
        // The !! throws if the layout lacks this view; the extras hold resource IDs, not text.
        act.findViewById<TextView>(R.id.tipsName)!!.setText(resources.getString(intent.getIntExtra("title", R.string.app_name)))
        act.findViewById<TextView>(R.id.tipsContent)!!.setText(resources.getString(intent.getIntExtra("content", R.string.app_name)))
    }

}

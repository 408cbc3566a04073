package com.melvira.emphealth.self

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.dylan.uiparts.tabhost.TabHost
import com.melvira.emphealth.Host
import com.melvira.emphealth.R
import com.melvira.emphealth.ui.AboutActivity
import com.melvira.emphealth.ui.TipsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 35: the help texts, the privacy policy and the about screen, with the version on the self tab. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InfoTest {
    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /** Clicks [id] on [main] and checks the tips screen it opens: bar title, heading and text. */
    private fun tips(main: Activity, id: Int, bar: String, heading: Int, content: Int) {
        main.findViewById<View>(id).performClick()
        val tips = Host.next(main) as TipsActivity
        assertEquals(bar, text(tips, R.id.titlebar_name))
        assertEquals(tips.getString(heading), text(tips, R.id.tipsName))
        assertEquals(tips.getString(content), text(tips, R.id.tipsContent))
    }

    @Test
    fun showsTextsAboutAndVersion() {
        val main = selfTab("13911116101")
        assertEquals("v1.0", text(main, R.id.version))
        tips(main, R.id.privacy, "隐私政策", R.string.privacy_tips, R.string.privacy_info)
        main.findViewById<View>(R.id.about).performClick()
        val about = Host.next(main) as AboutActivity
        assertEquals("关于我们", text(about, R.id.titlebar_name))

        main.findViewById<TabHost>(R.id.tabhost).tabWidget.getChildAt(3).performClick()
        assertTrue(Host.idleUntil { main.findViewById<View>(R.id.maxRateInfo)?.isShown == true })
        tips(main, R.id.maxRateInfo, "健康监测", R.string.maxrate_tips, R.string.maxrate_info)
        tips(main, R.id.restRateInfo, "健康监测", R.string.restrate_tips, R.string.restrate_info)
        tips(main, R.id.section5Info, "健康监测", R.string.section5_tips, R.string.section5_info)
        tips(main, R.id.sectionsInfo, "健康监测", R.string.sections_tips, R.string.sections_info)
        tips(main, R.id.voiceInfo, "健康监测", R.string.voice_tips, R.string.voice_info)
    }
}

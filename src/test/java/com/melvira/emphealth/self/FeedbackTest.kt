/*
 * Robolectric tests of the feedback screen, reached from the self tab of a freshly registered user
 * whose phone differs per test. One test picks a photo through the picker's camera tile, waits
 * until the uploaded picture shows red, then expects the success toast and the screen to finish.
 * The other expects refusals for a missing target and blank text, then a failure toast with the
 * screen still open. Host starts the local server, follows each started activity and draws it.
 */
package com.melvira.emphealth.self

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvira.emphealth.Application
import com.melvira.emphealth.Host
import com.melvira.emphealth.R
import com.melvira.emphealth.ui.FeedbackActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Job 33: feedback from the self tab, with a picture taken in the picker, uploaded and sent. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeedbackTest {
    private fun feedbackScreen(phone: String): FeedbackActivity {
        val main = selfTab(phone)
        main.findViewById<TextView>(R.id.feedback).performClick()
        return Host.next(main) as FeedbackActivity
    }

    /**
     * Reads the text of the latest toast's own view (R.id.text); null when no toast was shown or
     * it has no such view.
     */
    @Suppress("DEPRECATION")
    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.text)?.text?.toString()

    /**
     * Only the content differs between calls; mobile and email are fixed, so a refusal comes from
     * the target or the content.
     */
    private fun submit(screen: Activity, content: String) {
        screen.findViewById<EditText>(R.id.content).setText(content)
        screen.findViewById<EditText>(R.id.mobile).setText("13911116001")
        screen.findViewById<EditText>(R.id.email).setText("u@example.com")
        screen.findViewById<TextView>(R.id.submit).performClick()
    }

    /**
     * Depth-first search returning the first GridView under view, used because the picker's grid
     * is looked up without an id.
     */
    private fun grid(view: View): GridView? = when (view) {
        is GridView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { grid(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun sendsFeedbackWithPicture() {
        val screen = feedbackScreen("13911116001")
        val images = screen.findViewById<RecyclerView>(R.id.images)
        images.getChildAt(0).performClick()
        // The picker's camera tile; the camera hands back a red photo.
        val picker = Host.next(screen)!!
        val tiles = grid(picker.window.decorView)!!
        tiles.performItemClick(tiles.getChildAt(0), 0, 0)
        val photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // The picker gets the camera's answer as the system would give it, the bitmap under the
        // "data" extra.
        shadowOf(picker).receiveResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, Intent().putExtra("data", photo))
        // Hands the picker's own result back to the feedback screen, as Android does when the
        // picker finishes.
        shadowOf(screen).receiveResult(Intent(screen, picker.javaClass), shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The picture shown is the uploaded one, loaded back from the server.
        assertTrue(Host.idleUntil { images.adapter!!.itemCount == 2 && images.getChildAt(0)?.findViewById<View>(R.id.imageView)?.let { red(it) } == true })

        screen.findViewById<RadioButton>(R.id.objectSoftware).performClick()
        submit(screen, "The chart is slow")
        assertTrue(Host.idleUntil { screen.isFinishing })
        assertEquals("提交反馈意见成功！", toast())
    }

    /**
     * Checks only the centre pixel; a zero width means the view is not laid out yet, so this
     * returns false and idleUntil keeps polling.
     */
    private fun red(view: View): Boolean {
        if (view.width == 0) return false
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val pixel = bitmap.getPixel(view.width / 2, view.height / 2)
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60
    }

    @Test
    fun refusesWithoutTargetOrTextAndShowsFailure() {
        val screen = feedbackScreen("13911116002")
        submit(screen, "Hello")
        assertEquals("请设置反馈对象！", toast())
        screen.findViewById<RadioButton>(R.id.objectDevice).performClick()
        submit(screen, "   ")
        assertEquals("请填写反馈内容！", toast())
        // A session the server no longer knows: the failure is shown and the screen stays.
        Application.application.userToken = "gone"
        submit(screen, "Hello")
        // The failure arrives after the request, so the toast is polled rather than read at once.
        assertTrue(Host.idleUntil { toast() == "网络错误！" })
        assertFalse(screen.isFinishing)
    }
}

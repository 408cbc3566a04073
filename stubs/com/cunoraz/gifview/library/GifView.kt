// Replacement for the GifView library: a view that loops the GIF resource it is given.
package com.cunoraz.gifview.library

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Movie
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

class GifView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var movie: Movie? = null
    // The first frame alone, where the GIF cannot be decoded as a movie.
    private var still: Bitmap? = null
    private var startTime = 0L

    fun setGifResource(resId: Int) {
        movie = context.resources.openRawResource(resId).use { Movie.decodeStream(it) }
        still = if (movie == null) BitmapFactory.decodeResource(context.resources, resId) else null
        startTime = SystemClock.uptimeMillis()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        still?.let { drawFitted(canvas, it.width, it.height) { canvas.drawBitmap(it, 0f, 0f, null) } }
        val movie = movie ?: return
        if (movie.width() <= 0 || movie.height() <= 0) return
        // A GIF of one frame reports no duration.
        val duration = movie.duration()
        movie.setTime(if (duration > 0) ((SystemClock.uptimeMillis() - startTime) % duration).toInt() else 0)
        drawFitted(canvas, movie.width(), movie.height()) { movie.draw(canvas, 0f, 0f) }
        if (visibility == VISIBLE && duration > 0) postInvalidateOnAnimation()
    }

    // Draws a frame of the given size scaled to fit the view and centred in it.
    private fun drawFitted(canvas: Canvas, frameWidth: Int, frameHeight: Int, draw: () -> Unit) {
        val scale = minOf(width.toFloat() / frameWidth, height.toFloat() / frameHeight)
        canvas.save()
        canvas.translate((width - frameWidth * scale) / 2, (height - frameHeight * scale) / 2)
        canvas.scale(scale, scale)
        draw()
        canvas.restore()
    }
}

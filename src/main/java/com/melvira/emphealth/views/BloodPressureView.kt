/*
 * Draws a blood-pressure gauge as two concentric half-circle arcs above a point near the bottom
 * edge. The outer systolic scale runs from 240 on the left down to 60 on the right. The inner
 * diastolic scale runs from 60 up to 130, and each scale is split into colored, labeled segments.
 * setValue only stores target readings. onDraw renders the scales and two triangular pointers from
 * the shown values, moves each shown value one unit toward its target and invalidates again, so
 * the pointers sweep frame by frame. onSizeChanged sets the center, radius and rectangles that
 * drawing reads.
 */
package com.melvira.emphealth.views

import android.animation.Animator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

class BloodPressureView: View {
    /**
     * Default side in dp, converted to pixels in onMeasure when a dimension is AT_MOST or
     * UNSPECIFIED.
     */
    private val DEF_VIEW_SIZE: Int = 300

    private var gaugeRadius        = 300
    private var centerX            = 500
    private var centerY            = 500
    private var systolicRect       = RectF()
    private var diastolicRect      = RectF()
    private var arcWidth: Int      = 15

    private val systolicMax: Int   = 240
    private val systolicMin: Int   = 60
    /**
     * Listed from 240 down to 60 and drawn with reversed = true, so 240 sits at the left end (180°)
     * and 60 at the right end (360°). Each entry's color paints the segment ending at that value.
     */
    private val systolicScales: Array<ScalePoint> = arrayOf(
        ScalePoint(240, 0xFFDE2F31.toInt()),
        ScalePoint(210, 0xFFDE2F31.toInt()),
        ScalePoint(180, 0xFFF7595A.toInt()),
        ScalePoint(150, 0xFFEC8387.toInt()),
        ScalePoint(120, 0xFFF6A932.toInt()),
        ScalePoint(60,  0xFF86CC4C.toInt())
    )
    private val diastolicMax: Int  = 130
    private val diastolicMin: Int  = 60
    /**
     * Listed in ascending order and drawn with reversed = false, so 60 sits at 180° and 130 at
     * 360°. The repeated 120 gives a segment with a sweep of 0°.
     */
    private val diastolicScales: Array<ScalePoint> = arrayOf(
        ScalePoint(60, 0xFF88CA54.toInt()),
        ScalePoint(80, 0xFF88CA54.toInt()),
        ScalePoint(90, 0xFFF8A82F.toInt()),
        ScalePoint(100, 0xFFF08086.toInt()),
        ScalePoint(110, 0xFFEE5E59.toInt()),
        ScalePoint(120, 0xFFDF3128.toInt()),
        ScalePoint(120, 0xFFC72014.toInt()),
        ScalePoint(130, 0xFFC62115.toInt())
    )

    private data class ScalePoint(val value: Int, val color: Int)

    /**
     * Target readings from setValue, not clamped: systolic 250 gives a pointer angle of 170°, past
     * the scale's left end.
     */
    private var systolicValue      = 60
    private var diastolicValue     = 60
    /**
     * Shown values start at the opposite ends from the initial targets of 60, so the first frames
     * sweep the systolic pointer from 180° to 360° and the diastolic pointer from 360° to 180°.
     */
    private var realSystolicValue  = 240
    private var realDiastolicValue = 130

    /**
     * The pointers reach the new targets one unit per onDraw pass, so moving from 120 to 140 takes
     * 20 redraws.
     */
    fun setValue(systolic: Int, diastolic: Int) {
        this.systolicValue  = systolic
        this.diastolicValue = diastolic
        this.invalidate()
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        centerX = w / 2
        // The center sits near the bottom edge so the upper half circle fills the view. With w =
        // 600: gaugeRadius 250, systolic radius 230, diastolic radius 167.5.
        centerY = h - 20
        arcWidth = 30
        // The pointer tip reaches radius + arcWidth from the center, so this leaves room for the
        // tip inside half the width.
        gaugeRadius = centerX - arcWidth - 20

        systolicRect = RectF(
            (centerX - gaugeRadius + 20).toFloat(),
            (centerY - gaugeRadius + 20).toFloat(),
            (centerX + gaugeRadius - 20).toFloat(),
            (centerY + gaugeRadius - 20).toFloat())
        diastolicRect = RectF(
            centerX - gaugeRadius * 0.75f + 20,
            centerY - gaugeRadius * 0.75f + 20,
            centerX + gaugeRadius * 0.75f - 20,
            centerY + gaugeRadius * 0.75f - 20)
    }

    /**
     * AT_MOST and UNSPECIFIED are both replaced by an exact 300 dp, without comparing against the
     * AT_MOST bound. EXACTLY sizes are kept.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthSpec = widthMeasureSpec
        var heightSpec = heightMeasureSpec
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val expectWidth: Int
        val expectHeight: Int

        if (widthMode == View.MeasureSpec.AT_MOST || widthMode == View.MeasureSpec.UNSPECIFIED) {
            expectWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEF_VIEW_SIZE.toFloat(), this.resources.displayMetrics).toInt()
            widthSpec = View.MeasureSpec.makeMeasureSpec(expectWidth, View.MeasureSpec.EXACTLY)
        } else {
            expectWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        }

        if (heightMode == View.MeasureSpec.AT_MOST || heightMode == View.MeasureSpec.UNSPECIFIED) {
            expectHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEF_VIEW_SIZE.toFloat(), this.resources.displayMetrics).toInt()
            heightSpec = View.MeasureSpec.makeMeasureSpec(expectHeight, View.MeasureSpec.EXACTLY)
        } else {
            expectHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        }

        // The gauge is a half circle, so half the width plus a margin is enough height
        if (expectWidth != 0 && expectHeight != 0) {
            // Example: at density 2 with both modes AT_MOST, the width and height are 600 px. Half
            // the width is 300, which is less than 600, so the height becomes 320 px.
            val sized = expectWidth / 2
            if (sized < expectHeight) heightSpec = View.MeasureSpec.makeMeasureSpec(sized + 20, View.MeasureSpec.EXACTLY)
        }
        super.onMeasure(widthSpec, heightSpec)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawScales(canvas, systolicRect, systolicScales, systolicMin, systolicMax, true)
        drawScales(canvas, diastolicRect, diastolicScales, diastolicMin, diastolicMax, false)
        canvas.save()
        // Systolic angle is 180 + (240 − shown) × 180 / 180, so 150 maps to 270°, straight up. The
        // length is gaugeRadius, 20 px beyond the systolic arc's radius.
        drawPointer(canvas, gaugeRadius, 180f + (systolicMax - realSystolicValue) * 180f/(systolicMax - systolicMin))
        // Diastolic angle is 180 + (shown − 60) × 180 / 70, so 95 maps to 270°.
        drawPointer(canvas, gaugeRadius * 3 / 4, 180f + (realDiastolicValue - diastolicMin) * 180f/(diastolicMax - diastolicMin))

        // Ends the redraw loop once both shown values equal their targets. Otherwise each steps by
        // one and invalidate schedules another frame, so the sweep speed follows the frame rate.
        if (realSystolicValue == systolicValue && realDiastolicValue == diastolicValue) return
        if (realDiastolicValue < diastolicValue) realDiastolicValue ++
        else if (realDiastolicValue > diastolicValue) realDiastolicValue --
        if (realSystolicValue < systolicValue) realSystolicValue ++
        else if (realSystolicValue > systolicValue) realSystolicValue --
        this.invalidate()
    }

    /**
     * Draws one arc per pair of neighboring points, colored by the second point. The start is 180°
     * plus the first value's offset from the left end, and the sweep is the value gap scaled to
     * 180° over max − min. For systolic 210 → 180, the start is 180 + 30 × 180 / 180 = 210° and
     * the sweep is 30°.
     */
    private fun drawScales(canvas: Canvas, rect: RectF, scales: Array<ScalePoint>, minValue: Int, maxValue: Int, reversed: Boolean) {
        realPaint.strokeWidth = arcWidth.toFloat()
        realPaint.style = Paint.Style.STROKE
        realPaint.isAntiAlias = true
        for ((i, _) in scales.withIndex()) {
            if (i == 0) continue
            val value1 = scales[i - 1].value
            val value2 = scales[i].value
            val color  = scales[i].color

            val sweep  = Math.abs(value1 - value2) * 180f/(maxValue - minValue)
            val start  = 180f + (if (reversed) (maxValue - value1) * 180 / (maxValue - minValue) else (value1 - minValue) * 180 / (maxValue - minValue))
            realPaint.color = color
            canvas.drawArc(rect, start, sweep, false, realPaint)
            // The first value gets its only label here, left-aligned on a 10° arc from the segment
            // start so it stays inside the scale's left end.
            if (i == 1) {
                textPaint.textAlign = Paint.Align.LEFT
                val text = value1.toString()
                val p1 = Path()
                p1.addArc(rect, start, 10f)
                canvas.drawTextOnPath(text, p1, 0f, -20f, textPaint)
            }
            // Inner boundaries are centered on 10° around the segment end. The last value is
            // right-aligned on the final 10°. The −20 offset lifts each label off the arc line.
            if (i < scales.size - 1) {
                textPaint.textAlign = Paint.Align.CENTER
                val text = value2.toString()
                val p2 = Path()
                p2.addArc(rect, start + sweep - 5f, 10f)
                canvas.drawTextOnPath(text, p2, 0f, -20f, textPaint)
            } else {
                textPaint.textAlign = Paint.Align.RIGHT
                val text = value2.toString()
                val p2 = Path()
                p2.addArc(rect, start + sweep - 10f, 10f)
                canvas.drawTextOnPath(text, p2, 0f, -20f, textPaint)
            }
        }
    }

    /**
     * Draws a hub 16 px above centerY and a filled triangle. Its tip lies radius + arcWidth from
     * (centerX, centerY) along degree, and its base spans 16 px either side of the hub,
     * perpendicular to the pointer. In-range values give 180..360°, which takes the degree > 90
     * branch.
     */
    private fun drawPointer(canvas: Canvas, radius: Int, degree: Float) {
        val c1x = centerX
        val c1y = this.centerY - 16
        pointerPaint.strokeWidth = 16f
        pointerPaint.style = Paint.Style.STROKE
        // A stroke of 16 around radius 8 fills the whole circle, so the hub shows as a solid disc.
        canvas.drawCircle(c1x.toFloat(), c1y.toFloat(), 8f, pointerPaint)

        var ax = centerX + 16
        var ay = c1y
        var bx = centerX - 16
        var by = c1y
        var lx = 0f
        var ly = 0f

        if (degree == 0f) {
            lx = (c1x - radius - arcWidth / 2).toFloat()
            ly = c1x.toFloat()
            ax = c1x
            ay = c1y - 16
            bx = c1x
            by = c1y + 16
        } else if (degree > 90) {
            // delta is measured up from the right side. For degree 270, delta is 90, so the tip is
            // at (centerX, centerY − radius − arcWidth) and the base runs horizontally from
            // centerX − 16 to centerX + 16 at hub height.
            val delta = 360f - degree
            lx = (c1x + (radius + arcWidth) * Math.cos(delta * Math.PI / 180f)).toFloat()
            ly = (centerY - (radius + arcWidth) * Math.sin(delta * Math.PI / 180f)).toFloat()
            ax = (c1x - 16 * Math.cos((90 - delta) * Math.PI / 180f)).toInt()
            ay = (c1y - 16 * Math.sin((90 - delta) * Math.PI / 180f)).toInt()
            bx = (c1x + 16 * Math.cos((90 - delta) * Math.PI / 180f)).toInt()
            by = (c1y + 16 * Math.sin((90 - delta) * Math.PI / 180f)).toInt()
        } else {
            lx = (c1x - (radius + arcWidth) * Math.cos(degree * Math.PI / 180f)).toFloat()
            ly = (centerY - (radius + arcWidth) * Math.sin(degree * Math.PI / 180f)).toFloat()
            ax = (c1x - 16 * Math.sin(degree * Math.PI / 180f)).toInt()
            ay = (c1y + 16 * Math.cos(degree * Math.PI / 180f)).toInt()
            bx = (c1x + 16 * Math.sin(degree * Math.PI / 180f)).toInt()
            by = (c1y - 16 * Math.cos(degree * Math.PI / 180f)).toInt()
        }
        val path = Path()
        path.moveTo(lx, ly)
        path.lineTo(ax.toFloat(), ay.toFloat())
        path.lineTo(bx.toFloat(), by.toFloat())
        path.close()

        pointerPaint.style = Paint.Style.FILL
        canvas.drawPath(path, pointerPaint)
    }

    /**
     * Shared by every label; drawScales sets textAlign before each label.
     */
    private val textPaint: Paint = Paint().apply {
        this.color = 0xFF777777.toInt()
        this.isAntiAlias = true
        this.textAlign = Paint.Align.CENTER
        this.strokeWidth = 2f
        this.textSize = 30f
    }
    private val realPaint: Paint = Paint()
    private val pointerPaint: Paint = Paint().apply {
        this.color = 0xFF555555.toInt()
        this.isAntiAlias = true
        this.strokeWidth = 12f
        this.style = Paint.Style.FILL
    }

    private var systolicAnimator: Animator? = null
    private var diastolicAnimator: Animator? = null
}

/*
 * Draws a horizontal bar with round caps across the vertical middle of the view. It has a
 * foreground line that covers a fraction of the free width, an optional background track, optional
 * text at the right edge and optional text over the start of the line. Setters only store values
 * in fields and call invalidate. onDraw copies those fields into the four Paint objects on every
 * pass, so a change shows on the next draw. When right text is set, its measured width shortens
 * both lines.
 */
package com.melvira.emphealth.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.melvira.emphealth.util.logUtil
import com.yunsean.dynkotlins.extensions.dip2px
import com.yunsean.dynkotlins.extensions.px2dip

class RoundedRectView : View {


    /**
     * Set by onMeasure from the measure specs. onDraw uses it for the vertical center and the
     * right text's x, while the lines use the view's own width.
     */
    private var viewHeight: Int = 0
    private var viewWidth: Int = 0

    /**
     * Stroke width in pixels for both lines. The constructor replaces this default with 18 dp
     * through dip2px. It is also the start x of every line, so the round cap, which extends half a
     * stroke past the start, stays inside the view.
     */
    private var thickness = 20F /*线条的厚度*/
    /**
     * Fraction of the free width covered by the foreground line. onDraw enforces a floor of 1.1
     * times the thickness.
     */
    private var lineWidthPercent = 1.0f /*线条的长度比例*/
    private var backColor = -0x555556
    private var foregroundColor = -0x10000

    private var arcRect: RectF? = null
    private val arcAngle = 300
    private val maxValue = 100.0f

    private var internalWordColor = -0x1
    private var rightWordColor = -0x666667

    /**
     * Turned on by setBackgroundLine, and no setter in this class turns it off again.
     */
    private var backLineFlag: Boolean = false

    private var nowValue = 0
    private var value = 100
    private var internalWord: String? = null
    private var rightWord: String? = null

    /*背景线、内部文字、右侧文字和前景线的画笔*/
    private val backPaint: Paint
    private val internalWordPaint: Paint
    private val rightWordPaint: Paint
    private val forePaint: Paint

    constructor(context: Context) : this(context, null) {}
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}
    /**
     * Every constructor ends here. The paints are built once, and onDraw later changes only their
     * color, stroke width and text size.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        thickness = dip2px(context , 18F).toFloat()
        backPaint = Paint()
        backPaint.color = backColor
        backPaint.style = Paint.Style.STROKE
        backPaint.strokeWidth = thickness
        backPaint.strokeCap = Paint.Cap.ROUND
        backPaint.isAntiAlias = true

        internalWordPaint = Paint()
        internalWordPaint.color = internalWordColor /*设置画笔
                颜色*/
        internalWordPaint.style = Paint.Style.FILL_AND_STROKE /*设置画笔模式为填充加描边*/
        internalWordPaint.isAntiAlias = true /*设置画笔为抗锯齿*/
        internalWordPaint.strokeCap = Paint.Cap.ROUND /*笔触类型*/
        internalWordPaint.strokeJoin = Paint.Join.ROUND
        internalWordPaint.strokeWidth = 2f /*设置画笔粗细*/
        internalWordPaint.textSize = dip2px(context, thickness - 3).toFloat()/*设置字体大小*/

        rightWordPaint = Paint()
        rightWordPaint.color = rightWordColor /*设置画笔
                颜色*/
        rightWordPaint.style = Paint.Style.FILL_AND_STROKE /*设置画笔模式为填充加描边*/
        rightWordPaint.isAntiAlias = true /*设置画笔为抗锯齿*/
        rightWordPaint.strokeCap = Paint.Cap.ROUND /*笔触类型*/
        rightWordPaint.strokeJoin = Paint.Join.ROUND
        rightWordPaint.strokeWidth = 1f /*设置画笔粗细*/
        rightWordPaint.textSize = dip2px(context, 10F).toFloat()/*设置字体大小*/

        forePaint = Paint()
        forePaint.color = foregroundColor
        forePaint.style = Paint.Style.STROKE
        forePaint.isAntiAlias = true
        forePaint.strokeCap = Paint.Cap.ROUND
        forePaint.strokeWidth = thickness

    }

    /**
     * The new thickness reaches both line paints and the text sizes only when onDraw runs.
     */
    fun setLineHeight(dpHeight: Int) {
        this.thickness = dip2px(context, dpHeight).toFloat()
        invalidate()
    }

    fun setLineWidthPercent(widthPercent: Float) {
        this.lineWidthPercent = widthPercent
        invalidate()
    }

    fun setLineColor(color: Int) {
        this.foregroundColor = color
        invalidate()
    }

    /**
     * Calling this enables the background track for the rest of the view's life.
     */
    fun setBackgroundLine(color: Int) {
        this.backLineFlag = true
        this.backColor = color
        invalidate()
    }

    fun setInternalWord(text: String, color: Int) {
        this.internalWord = text
        this.internalWordColor = color
        invalidate()
    }

    fun setRightWord(text: String, color: Int) {
        this.rightWord = text
        this.rightWordColor = color
        invalidate()
    }

    /**
     * Drawing order is right text, track, foreground line, then internal text, so the internal
     * text sits on top of the line.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        forePaint.color = foregroundColor

        this.forePaint.strokeWidth = thickness
        rightWord?.let {
        // The text size follows the line thickness: the thickness goes through px2dip, 6 is
        // subtracted, and the result goes back through dip2px.
        rightWordPaint.textSize = dip2px(context, px2dip(context, thickness) - 6).toFloat()
            rightWordPaint.color = rightWordColor /*设置画笔颜色*/
            rightWordPaint.strokeWidth = 1f
            // The baseline is the center plus a quarter of the font's ascent-to-descent height,
            // which lowers the text toward the line's middle. The text ends 20 px before the
            // measured right edge.
            val contentHeight: Float = (rightWordPaint.fontMetrics.descent - rightWordPaint.fontMetrics.ascent)
            canvas.drawText(
                it, viewWidth - rightWordPaint.measureText(it) - 20,
                viewHeight / 2F + contentHeight / 4 , rightWordPaint
            )
            if (backLineFlag) {
                backPaint.strokeWidth = thickness
                backPaint.color = backColor
                canvas.drawLine(
                    thickness,
                    viewHeight / 2F,
                    width - rightWordPaint.measureText(it) - thickness,
                    viewHeight / 2F,
                    backPaint
                )
            }
            // Example: width 500, text 60 px wide, thickness 20 gives stopX 420. With percent 0.5
            // the line ends at 210. With percent 0.01 it would end at 4.2, which is below 22, so
            // 22 is used.
            val stopX = width - rightWordPaint.measureText(it) - thickness
            // 线条过短时至少画出 1.1 倍线宽
            val stopXAfter = if(stopX*lineWidthPercent<thickness*1.1){
                (thickness*1.1).toFloat()
            }else{
                (width - rightWordPaint.measureText(it) - thickness)*lineWidthPercent
            }
            canvas.drawLine(
                thickness,
                viewHeight /2F,
                stopXAfter,
                viewHeight /2F,
                forePaint
            )
            // Logs the start x, the fraction and the unclamped end x on every draw.
            logUtil.show("startx:$thickness    lineWidthPercent:$lineWidthPercent" +
                    "    stopx:${(width - rightWordPaint.measureText(it) - thickness)*lineWidthPercent}")
        } ?: kotlin.run {
            if (backLineFlag) {
                backPaint.strokeWidth = thickness
                backPaint.color = backColor
                canvas.drawLine(
                    thickness,
                    viewHeight / 2F,
                    width - thickness,
                    viewHeight / 2F,
                    backPaint
                )
            }

            // As with right text, a short line is drawn at least 1.1 times the line width long.
            canvas.drawLine(
                thickness,
                viewHeight / 2F,
                maxOf((thickness * 1.1).toFloat(), (width - thickness) * lineWidthPercent),
                viewHeight / 2F,
                forePaint
            )
        }

        // Drawn from the line's start x using the same centering rule as the right text.
        internalWord?.let {
            logUtil.show(it)
            internalWordPaint.textSize = dip2px(context, px2dip(context, thickness) - 6).toFloat()
            internalWordPaint.color = internalWordColor /*设置画笔颜色*/
            internalWordPaint.strokeWidth = 1f
            val textH = (internalWordPaint.fontMetrics.descent - internalWordPaint.fontMetrics.ascent)
            canvas.drawText(
                it, thickness,
                viewHeight / 2F+textH/4 , internalWordPaint
            )
        }
    }



    /**
     * The sizes are stored before super so they are available to onDraw. super still sets the
     * measured dimensions.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        viewHeight = measureHeight(heightMeasureSpec)
        viewWidth = measureWidth(widthMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Returns the spec size for AT_MOST, EXACTLY and UNSPECIFIED alike, and 0 only for an unknown
     * mode. measureWidth uses the same rule.
     */
    private fun measureHeight(heightMeasureSpec: Int): Int {
        val height: Int
        val specMode = MeasureSpec.getMode(heightMeasureSpec)
        val specSize = MeasureSpec.getSize(heightMeasureSpec)
        height = when (specMode) {
            MeasureSpec.AT_MOST -> specSize
            MeasureSpec.EXACTLY -> specSize
            MeasureSpec.UNSPECIFIED -> specSize
            else -> 0
        }
        return height
    }

    private fun measureWidth(widthMeasureSpec: Int): Int {
        val width: Int
        val specMode = MeasureSpec.getMode(widthMeasureSpec)
        val specSize = MeasureSpec.getSize(widthMeasureSpec)
        width = when (specMode) {
            MeasureSpec.AT_MOST -> specSize
            MeasureSpec.EXACTLY -> specSize
            MeasureSpec.UNSPECIFIED -> specSize
            else -> 0
        }
        return width
    }
}

/*
 * Draws a scrollable, zoomable ECG report page. It has a header with text and two caller-supplied
 * bitmaps, then stacked rows of grid paper with a waveform traced from the array passed to
 * offer(IntArray). A second, streaming path runs alongside: offer(Int) queues samples, and a
 * Timer-driven HeartTask drains them on the UI thread into the sliding showDatas buffer and refits
 * maxValue/minValue. onDraw does not read that buffer. Touch input feeds a GestureDetector and a
 * ScaleGestureDetector that edit mUserMatrix. onDraw records the resulting canvas matrix and its
 * inverse so the gestures can map screen points back into content coordinates. On finger lift,
 * fixTranslate2 pulls the content back within horizontal and vertical bounds.
 */
package com.melvira.emphealth.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.melvira.emphealth.util.logUtil
import com.yunsean.dynkotlins.extensions.dip2px
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.LinkedBlockingDeque
import org.jetbrains.anko.dip
import org.jetbrains.anko.runOnUiThread

class HeartRateView2  @JvmOverloads constructor(context: Context,
                                                attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {
    /**
     * Indices into the nine values Matrix.getValues fills row by row; getMatrixValue reads one of
     * them from the shared matrixValues buffer.
     */
    companion object {
        const val MSCALE_X = 0
        const val MSKEW_X = 1
        const val MTRANS_X = 2
        const val MSKEW_Y = 3
        const val MSCALE_Y = 4
        const val MTRANS_Y = 5
        const val MPERSP_0 = 6
        const val MPERSP_1 = 7
        const val MPERSP_2 = 8
    }

    /**
     * SOURCE retention drops this marker at compile time; it labels getMatrixValue's index
     * parameter and performs no checking itself.
     */
    @Retention(AnnotationRetention.SOURCE)
    private annotation class MatrixName

    private var aveHr=0

    //网格行高度
    var gridRowHeight=5
    /**
     * Fractional width of one grid column in pixels, set in onMeasure; the row loop in onDraw
     * spaces both horizontal and vertical grid lines by it.
     */
    var gridRowHeight2=5f

    //图形线宽度
    var lineBorder: Int = 1

    //网格行数
    var gridRowCount = 5

    //网格边框的线宽
    var gridBorder = 1.5f

    //网格线边框
    var gridLineBorder = 1

    //基线
    var baseLine = 2000

    //最大值
    internal var maxValue = 4096

    //最小值
    internal var minValue = 0

    //频率
    var frequency = 250
        /**
         * Reallocating showDatas discards all buffered samples and sizes the buffer to showSeconds
         * seconds of samples, e.g. 3 * 250 = 750. publishJob then restarts the drain task.
         */
        @Synchronized set(value) {
            field = value
            showDatas = IntArray((showSeconds * value).toInt())
            publishJob()
        }

    /**
     * Unlike frequency, this setter only resizes the buffer and does not reschedule the drain
     * task.
     */
    var showSeconds = 3f
        set(value) {
            field = value
            showDatas = IntArray((value * frequency).toInt())
        }

    //心形线条颜色
    var heartColor: Int = 0

    //网格线颜色
    var gridLineColor: Int = 0

    //文本颜色
    var textColor: Int = 0
    //黑色文字
    var textColorBlack: Int = 0

    //网格边框的颜色
    var gridBorderColor: Int = 0

    //移动速度
    var speed: Float = 0f
        set(value) {
            // Negative values throw before anything is stored; any accepted value restarts the
            // drain task through publishJob.
            if(value < 0){
                throw RuntimeException("Attributes heartSpeed Can Not < 0 ")
            }
            field = value
            publishJob()
        }

    /**
     * Sliding window of streamed samples, with the newest at the last index; HeartTask shifts it
     * and peak scans its filled tail.
     */
    internal var showDatas = IntArray(0)

    private var viewHeight = 0
    private var viewWidth = 0
    /**
     * Running sum of 0.25 * viewHeight per drawn row, reset to 0 after the last row of each frame.
     */
    private var lastY=0
    /**
     * Final lastY of the previous frame (four rows of 0.25 * viewHeight). fixTranslate2 uses it as
     * the lower scroll bound.
     */
    private var lastY2=0
    private val path = Path()

    /**
     * Null means no drain task is scheduled; offer(Int) uses that to decide whether to start one.
     */
    internal var heartTask: HeartTask? = null

    /**
     * A blocking deque, so producers on any thread can offer samples while HeartTask polls on the
     * UI thread.
     */
    internal val dataQueue = LinkedBlockingDeque<Int>()
    private var timer: Timer? = null

    /**
     * Fraction of viewHeight given to each plot row's grid and trace; rows are spaced by this plus
     * 0.03.
     */
    private var heightFactor = 0.15
    private var time="-"
    private var period=0

    /**
     * Runs every 200 ms on the Timer thread but hands its work to the UI thread, so its reads and
     * writes of showDatas stay on the same thread as drawing.
     */
    inner class HeartTask : TimerTask() {

        override fun run() {
            context.runOnUiThread {
                try {
                    var point: Int? = dataQueue.poll()
                    var moved = false
                    while (point != null) {
                        // dataCount counts valid samples at the end of the buffer and is capped at
                        // its size, so peak never reads before index 0.
                        dataCount++
                        if(dataCount>showDatas.size)dataCount=showDatas.size
                        // Shifting left by one and writing the new point at the end keeps the
                        // buffer in arrival order.
                        System.arraycopy(showDatas, 1, showDatas, 0, showDatas.size - 1)
                        showDatas[showDatas.size - 1] = point

                        point = dataQueue.poll()
                        moved = true


                    }
                    if (moved) {
                        val rmax = peak { lhs, rhs -> lhs < rhs }
                        val rmin = peak { lhs, rhs -> lhs > rhs }
                        // Padding is a tenth of the observed range. With rmax 3000 and rmin 1000,
                        // border is 200, and the old maxValue 4096 is more than 400 away, so the
                        // limits become 3200 and 800.
                        val border = (rmax - rmin) / 10
                        if (Math.abs(maxValue - rmax) > (border shl 1) || Math.abs(minValue - rmin) > (border shr 1)) {
                            maxValue = rmax + border
                            minValue = rmin - border
                        }
                        postInvalidate()
                    } else {
                        // A tick that finds the queue empty stops this task. The next offer(Int)
                        // sees heartTask as null and schedules a fresh one.
                        cancel()
                        heartTask = null
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }
        }
    }

    private val paint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
        color = Color.RED
        strokeJoin = Paint.Join.ROUND    // 设置外边框连接处样式
    }

    /**
     * The frequency and speed setters below call publishJob, so construction already schedules a
     * drain task; finding the queue empty, it stops itself on its first tick.
     */
    init {
        lineBorder=context.dip(1)
        gridRowCount=5
        gridBorder=1.5f
        gridLineBorder=1
        baseLine=2000
        maxValue=4096
        minValue=0
        frequency=250

        showSeconds=3f

        heartColor= Color.RED
        gridLineColor= Color.parseColor("#DBDBDB")
        textColor=Color.parseColor("#808080")
        textColorBlack=Color.BLACK
        gridBorderColor= Color.parseColor("#A9A9A9")

        speed=1f
        showDatas = IntArray((showSeconds*frequency).toInt())
        initGesture(context)
    }

    /**
     * Declared after the init block, so textColor is already the grey set there when this
     * initializer runs.
     */
    private val textPaint = Paint().apply {
        style = Paint.Style.FILL_AND_STROKE
        isAntiAlias = true
        color = textColor
        strokeJoin = Paint.Join.ROUND    // 设置外边框连接处样式
        strokeWidth=2.0f
        textSize=41f
    }

    /**
     * 改变速度时刷新频率时间
     */
    @Synchronized
    private fun publishJob(){
        // Cancels the previous task before creating the new one, so at most one HeartTask per view
        // stays scheduled. The Timer thread is created lazily and reused.
        heartTask?.cancel()

        heartTask = HeartTask().also {
            (timer ?: Timer().also { timer = it }).scheduleAtFixedRate(it, 0, 200)
        }
    }

    @Synchronized
    fun offer(point: Int) {
        // Queues the sample and restarts draining only if the previous task stopped itself after
        // an empty tick.
        dataQueue.offer(point)
        if(heartTask == null) publishJob()

    }
    private var sec=0
    private var showDatas2:IntArray?=null
    /**
     * Stores the caller's array itself, not a copy, and fixes max2/min2 now. Later edits to the
     * array are drawn, but the vertical scale does not change until the next call.
     */
    fun offer(points:IntArray) {
        showDatas2=points
        max2=points.maxOrNull()?.toLong()
        min2=showDatas2!!.minOrNull()?.toLong()
        logUtil.show("max2:"+max2+"    min2:"+min2)
        postInvalidate()
    }
    private var mBitmap:Bitmap?=null
    private var mHrBitmap:Bitmap?=null
    /**
     * Calls invalidate rather than postInvalidate, so this must run on the UI thread. The first
     * bitmap goes in the top-right corner and the second inside the heart-rate text line.
     */
    fun offerBitMap(bitmap:Bitmap,bitmap2: Bitmap){
        mBitmap=bitmap
        mHrBitmap=bitmap2
        invalidate()
    }
    /**
     * Stores the header values without invalidating; they appear on the next redraw.
     */
    fun info(period:Int,time:String,aveHr:Int){
        this.period=period
        this.time=time
        this.aveHr=aveHr
    }

    private var dataCount=0
    /**
     * Copies into the front of showDatas, zero-filling the rest when points is shorter and
     * truncating when it is longer. dataCount is left unchanged.
     */
    @Synchronized
    fun setData(points:IntArray){
        if(points.size<=showDatas.size){
            System.arraycopy(points,0, showDatas, 0, points.size)
            var i=points.size
            while(i<showDatas.size){
                showDatas[i++]=0
            }

        }else{
            System.arraycopy(points,0, showDatas, 0, showDatas.size)
        }

        postInvalidate()
    }
    @Synchronized
    fun clear(){
        for (i in 0..(showDatas.size-1)){
            showDatas[i]=0
        }
        dataCount=0
        postInvalidate()
        heartTask?.cancel()
        heartTask = null
        // Stops the timer and its thread. Later scheduling through offer(point), speed or frequency
        // starts a new one.
        timer?.cancel()
        timer = null

    }

    //当前Canvas矩阵
    private var mCanvasMatrix = Matrix()
    //Matrix的逆矩阵，用于计算真实手势坐标
    private val mInvertMatrix = Matrix()
    //用户操作矩阵
    private val mUserMatrix = Matrix()
    //基础缩放系数（"充满"视图）
    private var mBaseScale = 0f
    //基础偏移值（保持视图居中）
    private var mBaseTranslateX = 0f
    private var mBaseTranslateY = 0f

    var mGestureDetector: GestureDetector? = null
    var mScaleGestureDetector: ScaleGestureDetector? = null
    private fun initGesture(context: Context) {
        mGestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // Dividing by the current canvas scale makes the content follow the finger one to one
            // in screen pixels. At a scale of exactly 1 only vertical panning is applied.
            override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                // 平移操作，注意当前缩放系数
                val scale = getMatrixValue(MSCALE_X, mCanvasMatrix)
                if(scale==1f)mUserMatrix.preTranslate(0f, -distanceY/scale)
                else mUserMatrix.preTranslate(-distanceX/scale, -distanceY/scale)
                invalidate()
                return true
            }

            // A double tap toggles between any user transform and a 4x zoom around the tapped
            // point, which the inverse canvas matrix maps into content coordinates.
            override fun onDoubleTap(e: MotionEvent): Boolean {
                if (!mUserMatrix.isIdentity) {
                    // 还原所有操作
                    mUserMatrix.reset()
                } else {
                    // 放大到最大倍数，注意将坐标换算为未缩放前
                    val point = mapPoint(e.x, e.y, mInvertMatrix)

                    mUserMatrix.postScale(MAX_SCALE, MAX_SCALE, point[0], point[1])
                }
                invalidate()
                return true
            }
        })
        mScaleGestureDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // The pinch factor passes through getRealScaleFactor, which keeps the accumulated user
            // scale between 1 and 4. The focus point is mapped into content coordinates so the
            // zoom centres on the fingers.
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // 缩放操作
                var scaleFactor = detector.scaleFactor
                val focusX = detector.focusX
                val focusY = detector.focusY
                //注意将坐标换算为未缩放前
                val point = mapPoint(focusX, focusY, mInvertMatrix)

                //当前缩放倍数
                val curScale = getRealScaleFactor(scaleFactor)

                mUserMatrix.preScale(curScale, curScale, point[0], point[1])
                invalidate()
                return true
            }
        })
    }
    //fix平移
    private fun fixTranslate(){
            // Composes the view's own matrix with the same base translate, base scale and user
            // matrix that onDraw applies, so the mapped points below are screen positions of the
            // content.
            val matrix = matrix
            matrix.preTranslate(mBaseTranslateX, mBaseTranslateY)
            matrix.preScale(mBaseScale, mBaseScale)
            matrix.preConcat(mUserMatrix)
            matrix.invert(Matrix())
            //可见范围
            getGlobalVisibleRect(Rect())

            val scale1 = getMatrixValue(MSCALE_X, mUserMatrix)
            val scale2 = getMatrixValue(MSCALE_X, matrix)
            val centerPoint = mapPoint(viewWidth / 2f, viewHeight / 2f, matrix)
            val xOffset = centerPoint[0] - width / 2f
            val yOffset = centerPoint[1] - height / 2f
            val point = mapVectors(viewWidth.toFloat(), viewHeight.toFloat(), matrix)

            if (scale1 <= 1f) {
                mUserMatrix.preTranslate(-xOffset / scale2, -yOffset / scale2)
            } else {
                val leftTop = mapPoint(0f, 0f, matrix)
                val rightBottom = mapPoint(viewWidth.toFloat(), viewHeight.toFloat(), matrix)

                if (point[0] < width) {
                    //图片宽度未占满屏幕，则平移后立即中心对齐
                    val offsetX = xOffset / scale2
                    mUserMatrix.preTranslate(offsetX, 0f)
                } else {
                    if (leftTop[0] > 0) {
                        mUserMatrix.preTranslate(-leftTop[0] / scale2, 0f)
                    } else if (rightBottom[0] < width) {
                        mUserMatrix.preTranslate((width - rightBottom[0]) / scale2, 0f)
                    }
                }
                //高同理
                if (point[1] < height) {
                    mUserMatrix.preTranslate(0f, -yOffset / scale2)
                } else {
                    if (leftTop[1] > 0) {
                        mUserMatrix.preTranslate(0f, -leftTop[1] / scale2)
                    } else if (rightBottom[1] < height) {
                        mUserMatrix.preTranslate(0f, (height - rightBottom[1]) / scale2)
                    }
                }

            }
            invalidate()

    }
    //fix平移
    private fun fixTranslate2(){
        // Builds the full content-to-screen transform in the same order onDraw applies it.
        val matrix = matrix
        matrix.preTranslate(mBaseTranslateX, mBaseTranslateY)
        matrix.preScale(mBaseScale, mBaseScale)
        matrix.preConcat(mUserMatrix)
        matrix.invert(Matrix())
        //可见范围
        getGlobalVisibleRect(Rect())

        // scale1 is the user zoom alone, and scale2 the total scale. Offsets are how far the
        // mapped content centre sits from the view centre. mapVectors gives the on-screen content
        // size, since it ignores translation.
        val scale1 = getMatrixValue(MSCALE_X, mUserMatrix)
        val scale2 = getMatrixValue(MSCALE_X, matrix)
        val centerPoint = mapPoint(viewWidth / 2f, viewHeight / 2f, matrix)
        val xOffset = centerPoint[0] - width / 2f
        val yOffset = centerPoint[1] - height / 2f
        val point = mapVectors(viewWidth.toFloat(), viewHeight.toFloat(), matrix)

        // When not zoomed, horizontal position is always recentred, and the content may not be
        // pulled down past its top.
        if (scale1 <= 1f) {
            mUserMatrix.preTranslate(-xOffset / scale2, 0f)
            if(centerPoint[1]-height/2f>0)
            mUserMatrix.preTranslate(0f, -yOffset / scale2)
            // This uses the yOffset measured before the previous correction. If the content has
            // moved up more than lastY2 allows, it is pushed back down by the excess.
            if(yOffset-height<-lastY2)mUserMatrix.preTranslate(0f, -(yOffset-height+lastY2) / scale2)
        } else {
            val leftTop = mapPoint(0f, 0f, matrix)
            val rightBottom = mapPoint(viewWidth.toFloat(), viewHeight.toFloat(), matrix)

            // Zoomed content narrower than the view is centred; wider content is moved so no gap
            // shows at the left or right edge.
            if (point[0] < width) {
                //图片宽度未占满屏幕，则平移后立即中心对齐
                val offsetX = xOffset / scale2
                mUserMatrix.preTranslate(offsetX, 0f)
            } else {
                if (leftTop[0] > 0) {
                    mUserMatrix.preTranslate(-leftTop[0] / scale2, 0f)
                } else if (rightBottom[0] < width) {
                    mUserMatrix.preTranslate((width - rightBottom[0]) / scale2, 0f)
                }
            }
            //高同理
            val yOff=centerPoint[1]-height/2f*scale2
            if(yOff>0)
            mUserMatrix.preTranslate(0f, -yOff / scale2)
            if(yOff-height<-lastY2*scale2)mUserMatrix.preTranslate(0f, (-lastY2*scale2-(yOff-height)) / scale2)


        }
        invalidate()

    }
    /**
     * Both detectors see every event. Clamping runs only on ACTION_UP, so content can be dragged
     * out of bounds and snaps back on release.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        mGestureDetector!!.onTouchEvent(event)
        mScaleGestureDetector!!.onTouchEvent(event)

        return when(event.actionMasked) {
            MotionEvent.ACTION_UP -> {
                //抬起时fix位移
                fixTranslate2()
                true
            }
            else -> true
        }
    }

    /**
     * 获取坐标经matrix变换后的新坐标
     */
    private fun mapPoint(x: Float, y: Float, matrix: Matrix): FloatArray {
        val points = floatArrayOf(x, y)
        matrix.mapPoints(points)
        return points
    }
    /**
     * Unlike mapPoint, this ignores translation, so it maps a width and height into their scaled
     * size.
     */
    private fun mapVectors(x: Float, y: Float, matrix: Matrix): FloatArray {
        val points = floatArrayOf(x, y)
        matrix.mapVectors(points)
        return points
    }

    /**
     * 获取当前matrix矩阵的某个值
     */
    private fun getMatrixValue(@MatrixName name: Int, matrix: Matrix): Float {
        // Every call overwrites the shared matrixValues array, so the result must be read before
        // the next call.
        matrix.getValues(matrixValues)
        return matrixValues[name]
    }


    //系数矩阵
    private val matrixValues = FloatArray(9)

    //最大缩放系数
    private val MAX_SCALE = 4f
    //最小缩放系数
    private val MIN_SCALE = 1f
    /**
     * 计算当前实际缩放系数
     */
    private fun getRealScaleFactor(currentScaleFactor: Float): Float {
        // Limits the step so the accumulated scale lands on the bound. With a total of 3.5 and a
        // pinch of 1.2, the product 4.2 exceeds 4, so the factor becomes 4 / 3.5 ≈ 1.143.
        var scaleFactor = currentScaleFactor
        val totalScale = getMatrixValue(MSCALE_X, mUserMatrix)
        val nextTotalScaleFactor = totalScale * currentScaleFactor
        if (currentScaleFactor > 1f && nextTotalScaleFactor > MAX_SCALE) {
            //已放大到最大且继续放大
            scaleFactor = MAX_SCALE / totalScale
        } else if (currentScaleFactor < 1f && nextTotalScaleFactor < MIN_SCALE) {
            //已缩小到最小且继续缩小
            scaleFactor = MIN_SCALE / totalScale
        }
        return scaleFactor
    }
    private var max2:Long?=0
    private var min2:Long?=0
    /**
     * Every measure mode yields the spec size here, so viewWidth and viewHeight are the sizes
     * offered by the parent.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewHeight = measureHeight(heightMeasureSpec)
        viewWidth = measureWidth(widthMeasureSpec)

        // The width between two 15 dp margins is split into 375 columns. For 1080 px with 45 px
        // margins, that gives 990 / 375 = 2.64, truncated to 2 in the integer field.
        gridRowHeight = (viewWidth-context.dip2px(15f) * 2)/375
        gridRowHeight2 = ((viewWidth-context.dip2px(15f) * 2)/375.0).toFloat()
        logUtil.show("viewwidth:"+viewWidth+"    gridrowheight:"+gridRowHeight)

    }

    /**
     * Fits the measured content size into the actual size and centres it. When both sizes match,
     * the ratios are equal, the else branch runs, and the result is scale 1 with zero offsets.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val viewRatio = viewWidth * 1.0f / viewHeight
        val imageRatio = w * 1.0f / h
        if (viewRatio > imageRatio) {
            //缩放系数以宽为基准
            mBaseScale = w * 1.0f / viewWidth
            //同时居中处理高度
            mBaseTranslateX = 0f
            mBaseTranslateY = (h - viewHeight * mBaseScale) / 2
        } else {
            mBaseScale = h * 1.0f / viewHeight * 1.0f
            mBaseTranslateX = (w - viewWidth * mBaseScale) / 2
            mBaseTranslateY = 0f
        }
    }

    private fun prepare() {
        // Derives the per-row point count from the data length and uses a ceiling division for
        // rows. For 7600 points that gives 2000 per row and 4 rows.
        rowPoints=Math.floor((showDatas2?.size?:4)/3.8).toInt()
        if(rowPoints!=0) {
            if ((showDatas2?.size ?: 1) % rowPoints == 0) rows =
                Math.floor((showDatas2?.size ?: 0).toDouble() / rowPoints).toInt()
            else rows = Math.floor((showDatas2?.size ?: 0).toDouble() / rowPoints).toInt() + 1
        }
    }
    private fun prepare2() {
        // Fixed layout used by onDraw: four rows of 3375 points each, whatever the data length.
        rowPoints=3375
        rows=4
    }

    private var rowPoints=0
    private var rows=0
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Base fit first, then the user matrix inside save, so restore at the end drops only the
        // user transform.
        canvas.translate(mBaseTranslateX, mBaseTranslateY)
        canvas.scale(mBaseScale, mBaseScale)



            canvas.save()
            //画布应用视图矩阵
            canvas.concat(mUserMatrix)
            //保存当前Canvas的Matrix
            mCanvasMatrix = canvas.matrix
            mCanvasMatrix.invert(mInvertMatrix)

        prepare2()

        textPaint.color = textColorBlack
        if(viewWidth<1600)textPaint.textSize=31f
        else textPaint.textSize=46f
        // Header text sizes switch at a 1600 px view width. The title is centred at 5% of the
        // height, and the heart-rate line sits at 12%.
        canvas.drawText("ECG心电记录", (viewWidth*0.5 - textPaint.measureText("ECG心电记录") / 2).toFloat(),(viewHeight*0.05).toFloat(), textPaint)
        canvas.drawText("心率-         平均" +aveHr+ "次/分   测量时间:"+time, (viewWidth*0.03).toFloat(),(viewHeight*0.12).toFloat(), textPaint)
        // Spans the width of the run of spaces after the heart-rate label, so mHrBitmap fills that
        // gap in the text.
        val rect2 = Rect((viewWidth*0.03+textPaint.measureText("心率-")).toInt(),
            (viewHeight*0.05).toInt(), (viewWidth*0.03+textPaint.measureText("心率-         ")).toInt(), (viewHeight*0.12).toInt())
        if(mHrBitmap!=null)canvas.drawBitmap(mHrBitmap!!, null, rect2, Paint())
        textPaint.color = textColor
        if(viewWidth<1600)textPaint.textSize=26f
        else textPaint.textSize=41f
        canvas.drawText("25mm/s,10mm/mv,导联Ⅰ,测试设备:EPS68(本次测量结果不做任何医疗依据和参考,", (viewWidth*0.03).toFloat(),(viewHeight*0.18).toFloat(), textPaint)
        // A square 0.22 * viewHeight on a side, inset 0.02 * viewHeight from the top-right corner.
        val rect = Rect((viewWidth-viewHeight*0.24).toInt(), (viewHeight*0.02).toInt(), (viewWidth-viewHeight*0.02).toInt(), (viewHeight*0.24).toInt())
        if(mBitmap!=null)canvas.drawBitmap(mBitmap!!, null, rect, Paint())
        canvas.drawText("具体以医院实际测量结果为准)", (viewWidth*0.03).toFloat(),(viewHeight*0.24).toFloat(), textPaint)
        // The grid rows start below the header, at 26% of the height.
        canvas.translate(0f,(viewHeight*0.26).toFloat())

            if(rows>0){
                for(k in 0..(rows-1)) {
                    //画网格线
                    for (i in 0..99) {
                        if (i % 5 == 0) {
                            paint.strokeWidth = gridBorder
                            paint.color = gridBorderColor
                        } else {
                            paint.strokeWidth = gridLineBorder.toFloat()
                            paint.color = gridLineColor
                        }

                        val y = gridRowHeight2 * i
                        if (y > (viewHeight * heightFactor).toFloat()) break
                    canvas.drawLine(context.dip2px(15f).toFloat(),y, (viewWidth-context.dip2px(15f)).toFloat(), y, paint)
                }
                for (i in 0..375) {
                    if (i % 5 == 0) {
                        paint.strokeWidth = gridBorder
                        paint.color = gridBorderColor
                    } else {
                        paint.strokeWidth = gridLineBorder.toFloat()
                        paint.color = gridLineColor
                    }
                    val x = context.dip2px(15f) + gridRowHeight2 * i


                    // Labels go every 25 columns except column 375, which gives 15 per row. sec
                    // carries over between rows, so four rows read 0S–59S, and it resets only at
                    // the end of the last row.
                    if(i%25==0&&i!=375) {canvas.drawText(""+sec+"S", x, (viewHeight * heightFactor*0.3).toFloat(), textPaint);sec++}
                    canvas.drawLine(x, 0f, x, (viewHeight * heightFactor).toFloat(), paint)
                        if(i== 375) {
                            if(k==rows-1)sec=0
                            break
                        }

                }

                    paint.color = heartColor
                    paint.strokeWidth = lineBorder.toFloat()
                    // The row's first sample opens the path at the left margin. A row starting
                    // past the data end has no point, so the path stays empty and nothing is
                    // drawn.
                    val y = showDatas2?.getOrNull(rowPoints*k)
                    val y3=y?.let { calculateY2(it, (viewHeight * heightFactor).toInt()) }


                    val startX=context.dip2px(15f)
                    path.reset()
                    if(y3!=null) {
                        path.moveTo(startX.toFloat(), (y3).toFloat())
                    }

                    var count=0
                    val start=rowPoints*k
                    val end=rowPoints*(k+1)
                var linePosOrNeg=0
                for (i in start until end) {
                    if (i < (showDatas2?.size ?: 1)) {
                        count++
                        val y2: Int? = showDatas2?.get(i)
                        // Point count 1..rowPoints maps linearly across the width between the
                        // margins, so the last point of a full row lands on the right margin.
                        val x = count * 1.0 / rowPoints * (viewWidth-2f*context.dip2px(15f))+context.dip2px(15f)
                        val y3 = y2?.let {
                            calculateY2(it,
                                (viewHeight * heightFactor).toInt()
                            )
                        }
                        // After a clamped point, the next one starts a new subpath on the clamped
                        // edge at its own x. Out-of-range stretches therefore show as vertical
                        // strokes from the edge, not lines along it.
                        if(linePosOrNeg<0) path.moveTo(x.toFloat(), 0f)
                        else if(linePosOrNeg>0) path.moveTo(x.toFloat(), (viewHeight * heightFactor).toFloat())

                        if (y3 != null) {
                            if(y3<0){
                                path.lineTo(x.toFloat(), 0f)
                                linePosOrNeg=-1
                            }
                            else if(y3>viewHeight* heightFactor){
                                path.lineTo(x.toFloat(), (viewHeight * heightFactor).toFloat())
                                linePosOrNeg=1
                            }
                            else {
                                linePosOrNeg=0
                                path.lineTo(x.toFloat(), y3.toFloat())
                            }
                        }
                    }
                }
                    paint.color = heartColor
                    paint.strokeWidth = lineBorder.toFloat()

                    canvas.drawPath(path, paint)

                // The canvas advances 0.18 * viewHeight per row, while lastY adds 0.25 *
                // viewHeight. Only lastY feeds the scroll bound in fixTranslate2.
                canvas.translate(0f,(viewHeight * (heightFactor+0.03)).toFloat())
                    lastY += (viewHeight * (heightFactor+0.1)).toInt()
                    if(k==rows-1){lastY2=lastY;lastY=0}

                }
            }

            canvas.restore()
    }

    /**
     * Shifts the layout bounds so the view's top-left lands on the given parent coordinates; a
     * later layout pass by the parent can replace these bounds.
     */
    fun redirectViewPosition(clickXPosition: Float, clickYPosition: Float) {
        val moveX = (clickXPosition - left).toInt()
        val moveY = (clickYPosition - top).toInt()
        layout(left + moveX, top + moveY, right + moveX, bottom + moveY)
    }

    /**
     * 计算实际y值
     *
     * @param value       数据心跳点
     * @param region      数据范围
     * @param viewHeight  实际Y轴的高度
     */
    private fun calculateY(value: Int, region: Int, viewHeight: Int): Int {
        // Maps value linearly with 0 at the bottom: value 1000 in region 4000 with height 400
        // gives 400 - 100 = 300. A region below 1 gives 0.
        return if(region < 1) {
            0
        }else viewHeight - (value.toFloat() / region * viewHeight).toInt()
    }
    /**
     * Inverts the value against the range max2 - min2, capped at 30000, and adds a 0.65 height
     * offset. Value 1000 with span 2000 and height 300 gives (-0.5 + 0.65) * 300 = 45. A zero span
     * produces infinite or NaN floats, which toInt turns into extremes or 0, and onDraw clamps
     * those.
     */
    private fun calculateY2(value: Int, viewHeight:Int): Int {
        var f1=0f;var f2=0f
        val span:Long?=max2?.minus(min2!!)
        if(span!! >30000){ f1=-value*1f;f2=30000f}
        else {f1=-value*1f;f2=(max2!!-min2!!)*1f}
        return ((f1 / f2 + 0.65)*viewHeight).toInt()
    }


    /**
     * Each mode returns the spec size, so the trailing 0 is reached only for a mode outside these
     * three.
     */
    private fun measureHeight(heightMeasureSpec: Int): Int {

        val specMode = View.MeasureSpec.getMode(heightMeasureSpec)
        //获得模式
        val specSize = View.MeasureSpec.getSize(heightMeasureSpec)
        //获得宽高

            when (specMode) {
                /**
                 * 表示父布局已经为子布局指定了一个可用区域的的矩形框，
                 * 大小为SpecSize的值；子布局最多被允许到SpecSize指定的大小。
                 */
                View.MeasureSpec.AT_MOST -> return View.MeasureSpec.getSize(heightMeasureSpec)

                /**
                 * 表示父布局没有对子布局施加任何限制，
                 * 子布局可以获取到任何大小，一般是用于系统内部。
                 */
                View.MeasureSpec.UNSPECIFIED -> return specSize

                /**
                 * 通常是由于父布局指定了具体大小（Match_Parent或者xxdp），
                 * 此时子布局已经被确定大小
                 */
                View.MeasureSpec.EXACTLY -> return View.MeasureSpec.getSize(heightMeasureSpec)
            }

        return 0
    }

    private fun measureWidth(widthMeasureSpec: Int): Int {

        val specMode = View.MeasureSpec.getMode(widthMeasureSpec)

        //获得模式
        val specSize = View.MeasureSpec.getSize(widthMeasureSpec)
        //获得宽高

            when (specMode) {
                /**
                 * 表示父布局已经为子布局指定了一个可用区域的的矩形框，
                 * 大小为SpecSize的值；子布局最多被允许到SpecSize指定的大小。
                 */
                View.MeasureSpec.AT_MOST -> return View.MeasureSpec.getSize(widthMeasureSpec)

                /**
                 * 表示父布局没有对子布局施加任何限制，
                 * 子布局可以获取到任何大小，一般是用于系统内部。
                 */
                View.MeasureSpec.UNSPECIFIED -> return specSize

                /**
                 * 通常是由于父布局指定了具体大小（Match_Parent或者xxdp），
                 * 此时子布局已经被确定大小
                 */
                View.MeasureSpec.EXACTLY -> return View.MeasureSpec.getSize(widthMeasureSpec)
            }

        return 0
    }

    /**
     * op(current, candidate) returning true replaces the current value, so < finds the maximum and
     * > the minimum. The scan covers only the last dataCount entries and returns 0 when none are
     * filled.
     */
    internal fun peak(op : (Int, Int) -> Boolean) : Int {
        if (dataCount < 1) {
            return 0
        }
        var max = showDatas[showDatas.size -dataCount]
        for (i in showDatas.size -dataCount until showDatas.size) {
            if (op(max, showDatas[i])) {
                max = showDatas[i]
            }
        }
        return max
    }
}

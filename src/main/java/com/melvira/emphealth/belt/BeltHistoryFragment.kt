/*
 * Shows one user's history for a chosen day as summary numbers and a line chart. The date label,
 * the date picker and the previous/next buttons all change the shared calendar and then call
 * data(). data() fetches that day's history, fills the min/max/average fields, stores the average
 * and passes the rows to setupChart(). setupChart() turns the rows into chart entries that carry a
 * DataItem, and configures the axes, the average limit line and a renderer that marks only the
 * extreme points. MyMarkView reads the same DataItem when a point is tapped.
 */
package com.melvira.emphealth.belt

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import androidx.core.content.ContextCompat
import com.dylan.common.sketch.Sketch
import com.melvira.emphealth.Application
import com.melvira.emphealth.R
import com.melvira.emphealth.api.UserApi
import com.melvira.emphealth.base.BaseFragment
import com.melvira.emphealth.base.TokenExpireException
import com.melvira.emphealth.ui.LoginActivity
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.renderer.LineChartRenderer
import com.github.mikephil.charting.utils.MPPointF
import com.yunsean.dynkotlins.extensions.kdate
import com.yunsean.dynkotlins.extensions.kdateTime
import com.yunsean.dynkotlins.extensions.ktime
import com.yunsean.dynkotlins.extensions.withNext
import java.util.Calendar
import java.util.Date
import kotlin.math.max
import kotlinx.android.synthetic.main.fragment_belt_history.*
import kotlinx.android.synthetic.main.fragment_belt_history.view.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.sp

class BeltHistoryFragment: BaseFragment() {
	/**
	 * One sample, attached to its Entry as data so the marker and the x-axis labels can recover
	 * the time and value from an index.
	 */
	data class DataItem(val date: Date, val yValue: Int)

	override val layoutResId: Int = R.layout.fragment_belt_history
	/**
	 * The selected day, read and changed by every navigation handler; data() sends it to the API
	 * as a kdate string.
	 */
	val calendar = Calendar.getInstance()
	private var timeFmt = "HH:mm:ss"

	override fun onViewCreated(view:View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		ui()
		data()
	}

	private fun ui() {
		act.date.text = kdate(calendar)
		act.date.setOnClickListener {
			// The picker opens on the calendar's current date, and maxDate stops it from offering
			// days after now.
			DatePickerDialog(requireActivity(), AlertDialog.THEME_HOLO_LIGHT, (object: DatePickerDialog.OnDateSetListener {
				override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
					// Only the date fields change, so the calendar keeps its time of day; the
					// next-day check in data() adds to that time.
					calendar.set(Calendar.YEAR, year)
					calendar.set(Calendar.MONTH, month)
					calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
					act.date.text = kdate(calendar)
					data()
				}
			}), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).apply {
				setTitle("历史日期")
				datePicker.maxDate = System.currentTimeMillis()
			}.show()
		}
		act.prevDay.setOnClickListener {
			calendar.add(Calendar.DAY_OF_MONTH, -1)
			act.date.text = kdate(calendar)
			data()
		}
		act.nextDay.setOnClickListener {
			calendar.add(Calendar.DAY_OF_MONTH, 1)
			act.date.text = kdate(calendar)
			data()
		}
	}

	fun data() {
		act.nothing.visibility = View.GONE
		act.waiting.visibility = View.VISIBLE
		// The next-day button hides when the selected moment plus 24 hours is past now. For
		// example, today at 10:00 plus one day is tomorrow, so the button is hidden; yesterday at
		// creation time plus one day is not yet past now, so it stays visible.
		act.nextDay.visibility = if (calendar.timeInMillis + 24 * 3600000 > System.currentTimeMillis()) View.INVISIBLE else View.VISIBLE
		// Resets the summary to zero first, so a failed request leaves no numbers from the
		// previous day.
		act.lowest.text = "0"
		act.highest.text = "0"
		act.average.text = "0"
		cancelDisposable()
		UserApi.api
				.getHistory(kdate(calendar), Application.application.userInfo?.userId ?: 0L)
				.withNext {
					act.lowest.text = it.minValue.toInt().toString()
					act.highest.text = it.maxValue.toInt().toString()
					act.average.text = it.avgValue.toInt().toString()
					// Stored before setupChart runs, because the limit line there reads
					// averageValue.
					averageValue = it.avgValue
					setupChart(it.ecgs)
					// The chart is still rebuilt with the empty list, and the empty-state view is
					// shown over it.
					if (it.ecgs.isEmpty()) act.nothing.visibility = View.VISIBLE
					act.waiting.visibility = View.GONE
				}
				.error({
					act.nothing.visibility = View.VISIBLE
					act.waiting.visibility = View.GONE
					// An expired token opens the login screen and finishes the host activity; any
					// other error only shows the empty-state view.
					if (it is TokenExpireException) {
						startActivity(Intent(requireActivity(), LoginActivity::class.java))
						activity?.finish()
					}
				})
				.subscribeOnMain { addDisposable(it) }
	}

	private var averageValue = 0f
	private fun setupChart(histories: List<List<String>>) {
		// Each row needs at least three elements: index 2 is parsed as a date-time (current time
		// if it can't be parsed), and index 1 must be an integer string or toInt() throws.
		val list = histories.map { DataItem(kdateTime(it.get(2)) ?: Date(), it.get(1).toInt()) }
		// Headroom above the highest value, for example 185 gives 195; the axis later uses
		// max(200, yMax), so 195 becomes 200 while 230 becomes 240.
		val yMax = if (list.isEmpty()) 0 else (list.maxBy { it.yValue }?.yValue ?: 0) + 10
		// X is the sample's position, not its time, so points are evenly spaced and the x-axis
		// formatter maps the index back to a time.
		val values = list.mapIndexed { index, dataItem -> Entry(index.toFloat(), dataItem.yValue.toFloat(), dataItem) }
		val maxItem = values.maxByOrNull { it.y }
		val minItem = values.minByOrNull { it.y }
		// Assumes the bubble resource decodes to a BitmapDrawable; the cast throws otherwise.
		val bubbleDrawable = ContextCompat.getDrawable(requireActivity(), R.drawable.bubble) as BitmapDrawable
		val bubble = bubbleDrawable.bitmap
		val rect = Rect(0, 0, bubble.width, bubble.height)
		rootView?.chart?.run {
			setNoDataText("暂无数据")
			setScaleYEnabled(false)
			setScaleXEnabled(true)
			animateX(500)
			setAutoScaleMinMaxEnabled(false)
			setRenderer(object: LineChartRenderer(this, this.animator, this.viewPortHandler) {
				// Only the highest and lowest points get a value bubble
				override fun drawValues(c: Canvas?) {
					c ?: return
					maxItem?.also { drawValue(c, it, Color.RED, 0x77d81e06, false) }
					minItem?.also { drawValue(c, it, Color.BLUE, 0x770799ff, true) }
				}
				private fun drawValue(c: Canvas, entry: Entry, color: Int, fillColor: Int, showBelow: Boolean) {
					// The bubble is a square of side 2×radius whose bottom edge sits on the point,
					// so it floats just above the point. The text is centred horizontally, with
					// its baseline at top + text height + radius/2.
					val dataSet = mChart.lineData.getDataSetByIndex(0)
					val position = mChart.getTransformer(dataSet.axisDependency).getPixelForValues(entry.x, entry.y)
					val bounds = Rect()
					val numberValue = entry.y.toInt().toString()
					val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
						textSize = requireActivity().sp(12).toFloat()
						this.color = Color.WHITE
						typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
						getTextBounds(numberValue, 0, numberValue.length, bounds)
					}
					val radius = requireActivity().dip(13).toFloat()
					val bubbleRect = RectF(position.x.toFloat() - radius,
							position.y.toFloat() - radius - radius,
							position.x.toFloat() + radius,
							position.y.toFloat())
					c.drawBitmap(bubble, rect, bubbleRect, paint)
					c.drawText(numberValue, bubbleRect.left + (bubbleRect.width() - bounds.width()) / 2,
							bubbleRect.top + bounds.height() + radius/2, paint)
				}
			})
			marker = MyMarkView(this.context, R.layout.chart_marker)
			description.run {
				text = ""
				setPosition(requireActivity().sp(20).toFloat(), requireActivity().sp(18).toFloat())
				setTextAlign(Paint.Align.LEFT)
				setTextSize(1f)
			}
			legend.run {
				setForm(Legend.LegendForm.NONE)
			}
			axisLeft.run {
				setDrawAxisLine(true)
				setDrawGridLines(true)
				setDrawTopYLabelEntry(false)
				axisMinimum = 0f
				axisMaximum = max(200, yMax).toFloat()
				setLabelCount(6)
				removeAllLimitLines()
				// The dashed average line is drawn only when the average is above 10;
				// removeAllLimitLines keeps an earlier day's line from staying.
				if (averageValue > 10) {
					LimitLine(averageValue, "${averageValue.toInt()}").apply {
						lineColor = Color.RED
						lineWidth = 1f
						textColor = Color.RED
						textSize = 12f
						enableDashedLine(requireActivity().dip(5).toFloat(),requireActivity().dip(5).toFloat(),0f)
					}.also { addLimitLine(it) }
				}
			}
			axisRight.run {
				setDrawAxisLine(false)
				setDrawGridLines(false)
				setDrawLabels(false)
				setDrawTopYLabelEntry(false)
				setLabelCount(0, false)
			}
			xAxis.run {
				position = XAxis.XAxisPosition.BOTTOM
				setDrawAxisLine(true)
				setDrawGridLines(false)
				setLabelCount(6, true)
				setAvoidFirstLastClipping(true)
				setLabelRotationAngle(45f)
				valueFormatter = object: ValueFormatter() {
					override fun getFormattedValue(value: Float): String {
						// The axis passes float positions, truncated here to a list index;
						// positions outside the list get an empty label.
						val index = value.toInt()
						if (index < 0 || index >= list.size) return ""
						return ktime(list[index].date) ?: ""
					}
				}
			}
			listOf(LineDataSet(values, "").apply {
				lineWidth = requireActivity().dip(1).toFloat()
				highLightColor = Color.RED
				setDrawValues(true)
				setValueTextColor(Color.RED)
				setValueTextSize(12f)
				setDrawCircleHole(false)
				setDrawCircles(true)
				setCircleColors(listOf(0xffff5555.toInt()))
				setCircleRadius(requireActivity().dip(1).toFloat() / 2)
				mode = LineDataSet.Mode.CUBIC_BEZIER
				color = Color.RED
				setDrawFilled(true)
				fillAlpha = 30
				fillColor = Color.RED
				setDrawHighlightIndicators(true)
			}).also {
				setHighlightPerTapEnabled(true)
				data = LineData(it)
				// Resets zoom and pan, so a zoom left over from the previous day does not hide the
				// new data.
				fitScreen()
				notifyDataSetChanged()
				invalidate()
				animate()
			}
		}
	}

	@SuppressLint("ViewConstructor")
	private inner class MyMarkView(context: Context, layoutResource: Int) : MarkerView(context, layoutResource) {
		override fun refreshContent(e: Entry?, highlight: Highlight?) {
			e?.also {
				// The cast relies on every entry having been built with a DataItem in setupChart.
				val item = it.data as DataItem
				Sketch.set_tv(this, R.id.heart, "心率:${item.yValue}")
				Sketch.set_tv(this, R.id.time, ktime(item.date))
			}
			super.refreshContent(e, highlight)
		}
		override fun getOffsetForDrawingAtPoint(posX: Float, posY: Float): MPPointF {
			var offset = offset
			val chart = this@BeltHistoryFragment.rootView?.chart ?: return MPPointF(0f,0f)
			// A point within the marker's height of the bottom edge gets the marker shifted up by its
			// height, otherwise it hangs below the point with no vertical shift.
			if (posY >= chart.height - height) {
				offset.y = - height.toFloat()
			} else {
				offset.y = 0f
			}
			// A point within the marker's width of the right edge draws the marker to its left.
			// For example, with a width of 1000 and a marker width of 200, a posX of 850 (> 800)
			// gives an offset.x of -200.
			if (posX > chart.width - width) {
				offset.x = - width.toFloat()
			} else {
				offset.x = 0f
			}
			return offset
		}
	}
}

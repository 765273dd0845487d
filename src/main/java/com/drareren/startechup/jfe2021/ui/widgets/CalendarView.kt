/*
 * Custom day grid with hours as rows and room headers as columns. Each onDraw clamps scrollOffset
 * to the content, then draws the grid lines, then the events placed by room column and by start
 * and end time. It then paints the hour column and the room header row over them, so scrolled
 * content slides underneath, and records each event's rectangle in laidOutEvents for hit tests.
 * Touches go to a scale detector and then a gesture detector, while computeScroll copies an
 * animating scroller's position into scrollOffset each frame.
 */
package com.drareren.startechup.jfe2021.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.OverScroller
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.repository.local.model.Room
import org.joda.time.DateTime
import java.util.Calendar

/**
 * A day grid with one column per room and one row per hour: events are drawn as coloured
 * rectangles with their title, the grid scrolls and flings under the finger and zooms with a pinch,
 * and a tap on an event calls the event click listener.
 */
class CalendarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Direction of the current gesture and of a running fling; onTouchEvent and computeScroll
     * reset them to NONE.
     */
    enum class ScrollDirection { NONE, LEFT, RIGHT, VERTICAL }

    interface HourLabelFormatter {
        fun format(hour: Int): String
    }

    /** An event of the grid: drawn in the column of [room] from [start] to [end]; [data] is the caller's item. */
    class CalendarEvent(
        val title: String, val start: DateTime, val end: DateTime, val timeLabel: String, val description: String,
        val room: Room, val backgroundColor: Int, val textColor: Int, val data: Any
    )

    /** Where an event was drawn last, for hit tests. */
    class LaidOutEvent(val event: CalendarEvent, val bounds: RectF?)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val gestureDetector = GestureDetector(context, CalendarGestureListener(this))
    private val scaleDetector = ScaleGestureDetector(context, CalendarScaleListener(this))
    private val minHourHeight = resources.getDimensionPixelSize(R.dimen.calendar_min_hour_height)
    private val maxHourHeight = resources.getDimensionPixelSize(R.dimen.calendar_max_hour_height)
    private val minColumnWidth = resources.getDimension(R.dimen.calendar_column_width)
    private val textPadding = resources.getDimension(R.dimen.margin_4dp)
    private val gridLineColor = ContextCompat.getColor(context, R.color.calendar_grid_line)
    private val headerTextColor = ContextCompat.getColor(context, R.color.calendar_header_text)
    /**
     * First hour shown; hour labels, event positions and getTimeAt all count rows from it.
     */
    private var startHour = 0

    /**
     * Drives smooth scrolls and flings; computeScroll turns its position into scrollOffset.
     */
    val scroller = OverScroller(context)
    /**
     * Content offset in pixels, between a negative limit and 0 on each axis once onDraw clamps it;
     * a more negative x shows later columns, a more negative y later hours.
     */
    val scrollOffset = PointF()
    val scrollScale = 1f
    val swipeThreshold = 10
    val fixedScrolling = true
    var isScrolling = false
    var isScaling = false
    var currentDirection = ScrollDirection.NONE
    var flingDirection = ScrollDirection.NONE

    var hourHeight = resources.getDimensionPixelSize(R.dimen.calendar_hour_height)
        set(value) {
            // Every assignment is clamped to the dimension bounds; if they were 40 and 200,
            // setting 300 would store 200.
            field = value.coerceIn(minHourHeight, maxHourHeight)
        }
    var hoursInDay = 24
        private set

    /** This grid has no date header and no all-day rows, only the row of room names. */
    val headerHeight = 0
    val allDayHeight = 0
    val headerRowHeight = resources.getDimensionPixelSize(R.dimen.calendar_header_row_height)
    val timeGridPadding = resources.getDimensionPixelSize(R.dimen.calendar_grid_padding)
    val timeColumnWidth = resources.getDimension(R.dimen.calendar_time_column_width)

    /**
     * Rebuilt on every draw, so it holds only the events last drawn, with their on-screen
     * rectangles.
     */
    val laidOutEvents = mutableListOf<LaidOutEvent>()
    var hourLabelFormatter: HourLabelFormatter = DefaultHourLabelFormatter(this)

    var eventClickListener: ((CalendarEvent) -> Unit)? = null
        private set
    var eventLongPressListener: ((CalendarEvent) -> Unit)? = null
    var emptyViewClickListener: ((Calendar) -> Unit)? = null
    var emptyViewLongPressListener: ((Calendar) -> Unit)? = null

    /** The colour of events that bring none. */
    var eventBackgroundColor = ContextCompat.getColor(context, R.color.calendar_event)
    val eventTextColor = ContextCompat.getColor(context, R.color.calendar_event_text)
    var headerColBackgroundColor = ContextCompat.getColor(context, R.color.colorPrimary)
    var headerRowBackgroundColor = ContextCompat.getColor(context, R.color.colorPrimary)

    var events: List<CalendarEvent> = emptyList()
        set(value) {
            field = value
            invalidate()
        }

    /** The room names, one column each, in order. */
    var headers: List<String> = emptyList()
        set(value) {
            field = value
            invalidate()
        }

    init {
        paint.textSize = resources.getDimension(R.dimen.calendar_text_size)
    }

    /** Shows the hours from [start] to [end], both included. */
    fun setHourRange(start: Int, end: Int) {
        startHour = start
        // Both ends count: setHourRange(8, 18) gives 11 rows labelled 8 to 18.
        hoursInDay = end - start + 1
        invalidate()
    }

    fun setEventClickListener(listener: (CalendarEvent) -> Unit) {
        eventClickListener = listener
    }

    /**
     * True when the time column plus all room columns are wider than the view.
     */
    fun canScrollHorizontally() = timeColumnWidth + headers.size * columnWidth() > width

    /**
     * True when the grid top plus all hour rows are taller than the view.
     */
    fun canScrollVertically() = gridTop() + hourHeight * hoursInDay > height

    /** Scrolls so that the room column [position] is the first one shown. */
    fun scrollToPosition(position: Int, smoothScroll: Boolean) {
        // Columns are reached through negative offsets; an offset past the last column that fits
        // is clamped by the next onDraw.
        val x = -position * columnWidth()
        // Stops a running fling so the new scroll starts from where the content is now.
        scroller.forceFinished(true)
        if (smoothScroll) {
            scroller.startScroll(scrollOffset.x.toInt(), scrollOffset.y.toInt(), (x - scrollOffset.x).toInt(), 0)
        } else {
            scrollOffset.x = x
        }
        // Both branches need it: the jump must be redrawn, and the smooth scroll only advances
        // through computeScroll on redraws.
        ViewCompat.postInvalidateOnAnimation(this)
    }

    /** The time of day at this point of the grid, or null above or below the hours shown. */
    fun getTimeAt(x: Float, y: Float): Calendar? {
        // Grid top 100, scroll y -50, hour height 120 and y 230 give (230 - 100 + 50) / 120 = 1.5,
        // so startHour + 1 at 30 minutes; x is not used.
        val hours = (y - gridTop() - scrollOffset.y) / hourHeight
        if (hours < 0 || hours >= hoursInDay) return null
        // Only the hour and minute are set; the date, seconds and milliseconds are those of the
        // current moment.
        val time = Calendar.getInstance()
        time.set(Calendar.HOUR_OF_DAY, startHour + hours.toInt())
        time.set(Calendar.MINUTE, ((hours - hours.toInt()) * 60).toInt())
        return time
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The scale detector sees every event before the gesture detector, so a pinch is tracked
        // alongside scrolls.
        scaleDetector.onTouchEvent(event)
        val handled = gestureDetector.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            isScrolling = false
            // A fling in progress keeps its direction; computeScroll clears both directions once
            // the scroller stops.
            if (flingDirection == ScrollDirection.NONE) currentDirection = ScrollDirection.NONE
        }
        return handled || super.onTouchEvent(event)
    }

    override fun computeScroll() {
        super.computeScroll()
        if (scroller.computeScrollOffset()) {
            // Each frame copies the scroller's position and asks for another frame until the
            // scroller is done.
            scrollOffset.set(scroller.currX.toFloat(), scroller.currY.toFloat())
            ViewCompat.postInvalidateOnAnimation(this)
        } else if (flingDirection != ScrollDirection.NONE) {
            flingDirection = ScrollDirection.NONE
            currentDirection = ScrollDirection.NONE
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val columnWidth = columnWidth()
        val top = gridTop()
        val right = width.toFloat()
        val bottom = height.toFloat()
        // Clamping here bounds every scroll source: width 1000, time column 100 and 5 columns of
        // 300 keep x within [-600, 0], and content narrower than the view pins x at 0.
        scrollOffset.x = scrollOffset.x.coerceIn(minOf(0f, right - timeColumnWidth - headers.size * columnWidth), 0f)
        scrollOffset.y = scrollOffset.y.coerceIn(minOf(0f, bottom - top - hourHeight * hoursInDay), 0f)
        val left = timeColumnWidth + scrollOffset.x
        canvas.drawColor(ContextCompat.getColor(context, R.color.calendar_background))

        paint.color = gridLineColor
        // hoursInDay + 1 lines, so the last hour gets a bottom edge; the column loop likewise
        // draws one more line than there are rooms.
        for (hour in 0..hoursInDay) {
            val y = top + scrollOffset.y + hour * hourHeight
            canvas.drawLine(timeColumnWidth, y, right, y, paint)
        }
        for (column in 0..headers.size) {
            val x = left + column * columnWidth
            canvas.drawLine(x, top, x, bottom, paint)
        }

        laidOutEvents.clear()
        for (event in events) {
            // Events are matched to columns by room name, taking the first of any duplicate
            // header. An event whose room has no header is skipped and left out of laidOutEvents.
            val column = headers.indexOf(event.room.name)
            if (column < 0) continue
            // With startHour 8 and hour height 120, an event from 9:30 to 10:15 spans 180 to 270
            // px below the grid top plus scroll; it is inset by textPadding on both sides.
            val bounds = RectF(left + column * columnWidth + textPadding, hourY(event.start, top),
                left + (column + 1) * columnWidth - textPadding, hourY(event.end, top))
            laidOutEvents.add(LaidOutEvent(event, bounds))
            paint.color = event.backgroundColor
            canvas.drawRect(bounds, paint)
            paint.color = event.textColor
            canvas.save()
            // The clip keeps a long title or time label inside its event.
            canvas.clipRect(bounds)
            canvas.drawText(event.title, bounds.left + textPadding, bounds.top + textPadding + paint.textSize, paint)
            canvas.drawText(event.timeLabel, bounds.left + textPadding, bounds.top + 2 * (textPadding + paint.textSize), paint)
            canvas.restore()
        }

        // Drawn after the events so that events scrolled left pass under the hour column.
        paint.color = headerColBackgroundColor
        canvas.drawRect(0f, top, timeColumnWidth, bottom, paint)
        paint.color = headerTextColor
        // One label per hour at the top of its row, so there are hoursInDay labels against
        // hoursInDay + 1 lines.
        for (hour in 0 until hoursInDay) {
            canvas.drawText(hourLabelFormatter.format(startHour + hour), textPadding,
                top + scrollOffset.y + hour * hourHeight + paint.textSize, paint)
        }

        // Drawn last so that the scrolled grid, events and hour labels pass under the room row.
        paint.color = headerRowBackgroundColor
        canvas.drawRect(0f, 0f, right, top, paint)
        paint.color = headerTextColor
        canvas.save()
        // The clip keeps scrolled room names out of the corner above the hour column.
        canvas.clipRect(timeColumnWidth, 0f, right, top)
        headers.forEachIndexed { column, name ->
            canvas.drawText(name, left + column * columnWidth + textPadding, (top + paint.textSize) / 2, paint)
        }
        canvas.restore()
    }

    /** Room columns fill the width when they are few, and keep their least width when they are many. */
    private fun columnWidth() = maxOf(minColumnWidth, (width - timeColumnWidth) / maxOf(1, headers.size))

    /**
     * With the header and all-day heights at 0, the grid starts below the room row plus half the
     * grid padding, halved in Int arithmetic.
     */
    private fun gridTop() = (headerHeight + allDayHeight * 2 + headerRowHeight + timeGridPadding / 2).toFloat()

    /**
     * Hours are counted from startHour, so an event starting before startHour gets a y above the
     * grid top, where the header row covers it.
     */
    private fun hourY(time: DateTime, top: Float) =
        top + scrollOffset.y + (time.hourOfDay - startHour + time.minuteOfHour / 60f) * hourHeight
}

/*
 * Shows sessions on a calendar grid with one column per room. Sessions arrive as a parcelable list
 * in the fragment arguments built by newInstance. setSessions sets the visible hour range from
 * session times, converts the sessions into calendar events and derives column headers from their
 * rooms. Theme updates from the hosting ProgramActivity recolor the headers and the default event
 * background. The binding is only usable between onCreateView and onDestroyView, so setSessions
 * must be called inside that window.
 */
package com.drareren.startechup.jfe2021.schedule

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.drareren.startechup.jfe2021.R
import com.drareren.startechup.jfe2021.activities.ProgramActivity
import com.drareren.startechup.jfe2021.databinding.ScheduleBinding
import com.drareren.startechup.jfe2021.device.DateFormatter
import com.drareren.startechup.jfe2021.device.DateFormatter.DatePattern.HH_MM
import com.drareren.startechup.jfe2021.device.DateFormatter.DatePattern.YYYY_MM_DD_kk_mm
import com.drareren.startechup.jfe2021.device.DateFormatter.DatePattern.kk_mm
import com.drareren.startechup.jfe2021.device.Navigator
import com.drareren.startechup.jfe2021.repository.local.model.Session
import com.drareren.startechup.jfe2021.ui.widgets.CalendarView
import com.drareren.startechup.jfe2021.ui.widgets.CalendarView.CalendarEvent

class ScheduleFragment : Fragment() {

    private var _binding: ScheduleBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; outside that window _binding is null and
     * this throws.
     */
    private val binding: ScheduleBinding get() = _binding!!

    /**
     * Returns null when the title or room is missing or either time fails to parse, and mapNotNull
     * then drops that session. Date and time are joined, e.g. "2021-05-12 09:30", and parsed with
     * a single pattern. An empty per-session color falls back to the calendar's current default.
     */
    private fun Session.toCalendarEvent(): CalendarEvent? {
        val title = title
        val startTime = DateFormatter.parse("${this.date} ${this.startTime}", YYYY_MM_DD_kk_mm)
        val endTime =  DateFormatter.parse("${this.date} ${this.endTime}", YYYY_MM_DD_kk_mm)
        val room = roomObject
        // For example, "09:30" and "10:15" give the label "09h30 - 10h15".
        val timeLabel = String.format("%s - %s",this.startTime,this.endTime).replace(":","h")
        if(title != null && startTime != null && endTime != null && room != null){
            val backgroundColor = if (color.isNullOrEmpty())
                binding.calendarView.eventBackgroundColor
            else Color.parseColor(color)
            val eventTextColor = if (textColor.isNullOrEmpty())
                binding.calendarView.eventTextColor
            else Color.parseColor(textColor)
            return CalendarEvent(
                title, startTime, endTime, timeLabel,
                "\n\n${this.description}", room, backgroundColor, eventTextColor, this
            )
        }
        return null
    }

    /**
     * Events are built in two passes: sessions accepted by isBeforeMidnight first, then those
     * accepted by isAfterMidnight, so this order rather than input order decides the list. A
     * session accepted by both checks appears twice, and one accepted by neither is left out. A
     * null list gives an empty list.
     */
    private fun List<Session>?.toCalendarEvents(): List<CalendarEvent> {
        val calendarEvents: MutableList<CalendarEvent> = mutableListOf()
        calendarEvents.addAll(this?.filter { DateFormatter.isBeforeMidnight(it.startTime, kk_mm) }?.mapNotNull { it.toCalendarEvent() }.orEmpty())
        calendarEvents.addAll(this?.filter { DateFormatter.isAfterMidnight(it.startTime, kk_mm) }?.mapNotNull { it.toCalendarEvent() }.orEmpty())
        return calendarEvents
    }

    /**
     * Only whole hours count: starts of 09:30 and 14:00 with ends of 10:45 and 18:15 give
     * setHourRange(9, 18). A null or empty list leaves the range as it was. A time that fails to
     * parse with HH_MM throws at the !!.
     */
    private fun applyHourRange(sessions: List<Session>?) {
        if (!sessions.isNullOrEmpty()) {
            val dayStartHour = sessions.minByOrNull { DateFormatter.parse(it.startTime, HH_MM)!!.hourOfDay }
                ?.let { DateFormatter.parse(it.startTime, HH_MM)?.hourOfDay }
            val dayEndHour = sessions.maxByOrNull { DateFormatter.parse(it.endTime, HH_MM)!!.hourOfDay }
                ?.let { DateFormatter.parse(it.endTime, HH_MM)?.hourOfDay }
            binding.calendarView.setHourRange(dayStartHour!!, dayEndHour!!)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each event's data is the Session it was built from, so this cast holds.
        binding.calendarView.setEventClickListener { event -> Navigator.openProgramDetails(view.context, event.data as Session) }

        val args = arguments
        setSessions(args?.getParcelableArrayList(Session::class.java.simpleName))
        (activity as ProgramActivity).themeManager.observe { settings ->
            val color = Color.parseColor(settings.primaryColor ?: getString(R.color.colorPrimary))
            binding.calendarView.headerColBackgroundColor = color
            binding.calendarView.headerRowBackgroundColor = color
            binding.calendarView.eventBackgroundColor = color
        }
    }

    fun setSessions(sessions: List<Session>?){
        // The sorted copy is discarded; the sessions keep their order.
        sessions?.sortedBy { "roomObject.order" }
        applyHourRange(sessions)
        val calendarEvents = sessions.toCalendarEvents()
        binding.calendarView.events = calendarEvents
        // Rooms are sorted by order and then by name, null names are dropped and repeats removed.
        // For example, rooms (2, "B"), (1, "A") and (1, "A") give ["A", "B"]. Rooms with no
        // surviving event get no column.
        binding.calendarView.headers = calendarEvents.map { it.room }.sortedWith(compareBy({ it.order }, { it.name })).mapNotNull { it.name }.distinct()
        binding.calendarView.scrollToPosition(position = 0, smoothScroll = false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = ScheduleBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object Factory {
        /**
         * With a null list the bundle has no entry, so onViewCreated passes null and the calendar
         * is shown with no events.
         */
        fun newInstance(sessions: List<Session>?): ScheduleFragment {
            val fragment = ScheduleFragment()
            val bundle = Bundle()
            if (sessions != null) bundle.putParcelableArrayList(Session::class.java.simpleName, ArrayList(sessions))
            fragment.arguments = bundle
            return fragment
        }
    }
}

/*
 * Every call goes through parse, which builds a Joda formatter from the pattern each time and
 * turns a failed parse into null; formatDate and the midnight checks only read the DateTime it
 * gives.
 */
package com.drareren.startechup.jfe2021.device

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/** Reads and rewrites the event's date and time strings (e.g. "2021-06-10 09:30"). */
object DateFormatter {

    enum class DatePattern(val pattern: String) {
        YYYY_MM_DD_kk_mm("yyyy-MM-dd kk:mm"),
        YYYY_MM_DD("yyyy-MM-dd"),
        dd_MMM("dd MMM"),
        dd_MMMM_YYYY("dd MMMM yyyy"),
        dd_MMMM_YYYY_hh_mm_aa("dd MMMM yyyy hh:mm aa"),
        /**
         * kk counts hours 1 to 24, so hour 0 prints as 24, e.g. 00:30 as "24:30"; HH prints it as
         * "00:30".
         */
        kk_mm("kk:mm"),
        HH_MM("HH:mm")
    }

    /** [text] read with [pattern], or null when it is null or does not fit the pattern. */
    fun parse(text: String?, pattern: DatePattern): DateTime? = try {
        // Read in the device's default time zone and locale, which month names such as MMM must
        // match.
        text?.let { DateTimeFormat.forPattern(pattern.pattern).parseDateTime(it) }
    } catch (e: IllegalArgumentException) {
        null
    }

    /** [text] read with [from] and written with [to], or null when it cannot be read. */
    fun formatDate(text: String?, from: DatePattern, to: DatePattern): String? = parse(text, from)?.toString(to.pattern)

    fun format(text: String?, from: DatePattern, to: DatePattern) = formatDate(text, from, to)

    /** True when [time] reads with [pattern] and is not in the hour after midnight (written "24:xx" with kk). */
    fun isBeforeMidnight(time: String?, pattern: DatePattern) = parse(time, pattern)?.let { it.hourOfDay != 0 } == true

    /** True when [time] reads with [pattern] and is in the hour after midnight. */
    fun isAfterMidnight(time: String?, pattern: DatePattern) = parse(time, pattern)?.hourOfDay == 0
}

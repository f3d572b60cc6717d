@file:JvmName("ClockKt")

package com.dordatro.quantumconnect

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The desk's 12/24-hour preference, read wherever a time is shown. [use24] is
 * backed by Compose state, so a place that reads it re-renders when it changes.
 */
object Clock {
    var use24 by mutableStateOf(false)

    /** Take the current preference from [desk]. */
    fun follow(desk: Desk) {
        // Any stored value other than "24", including an empty one, means 12-hour.
        val want = desk.timeFormat == "24"
        // Assigns only on a real change, so an unchanged preference causes no state write.
        if (use24 != want) use24 = want
    }

    /** The hour/minute pattern for the current preference. */
    val hm: String get() = if (use24) "HH:mm" else "h:mm a"

    /** Build a [Locale.US] formatter from a `{t}`-style pattern: `{t}` → the
     *  current hour/minute pattern, so "MMM d {t}" renders "May 15 1:04 AM" or "…01:04". */
    fun pattern(withTime: String): DateTimeFormatter =
        DateTimeFormatter.ofPattern(withTime.replace("{t}", hm), Locale.US)

    /** "09:05" → 12-hour "9:05 AM" or 24-hour "09:05", as preferred. */
    val time: DateTimeFormatter get() = pattern("{t}")

    /**
     * Text that doesn't parse as a time, such as "25:00" or "", is returned unchanged.
     */
    fun show(hhmm: String): String = runCatching { LocalTime.parse(hhmm).format(time) }.getOrDefault(hhmm)
}

/** Time notation choices: stored value to label. */
val TIME_FORMATS = listOf("12" to "12-hour (AM/PM)", "24" to "24-hour")

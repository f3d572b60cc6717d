package com.dordatro.quantumconnect

import java.time.Instant
import java.time.LocalDate

/** A Microsoft Graph calendarView event. */
data class GraphEvent(
    val id: String,
    val subject: String,
    val location: String,
    val preview: String,
    val allDay: Boolean,
    val start: Instant,             // UTC instant (timed events)
    val end: Instant,
    val startDate: LocalDate,       // calendar date in UTC (all-day events)
    val endDateExclusive: LocalDate,
    val repeats: Boolean,           // occurrence/exception of a series
    val reminder: Int?,             // minutes before start
    val changeKey: String,          // Graph's ETag analogue
)

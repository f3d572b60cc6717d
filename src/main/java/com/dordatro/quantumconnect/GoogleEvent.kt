package com.dordatro.quantumconnect

import java.time.Instant
import java.time.LocalDate

/** A live Google event, already parsed out of the API JSON. */
data class GoogleEvent(
    val id: String,
    val summary: String,
    val location: String,
    val description: String,
    val allDay: Boolean,
    val start: Instant,
    val end: Instant,
    val startDate: LocalDate,
    val endDateExclusive: LocalDate,
    val repeats: Boolean,
    val reminder: Int?,      // smallest popup override, in minutes
    val etag: String,
)

package com.dordatro.quantumconnect

/**
 * One calendar event. [date] is its yyyy-MM-dd day, [endDate] the last day of
 * an event that spans several days. [sourceId] ties an event back to the
 * subscription it came from. [calendarId] is the calendar the event belongs
 * to, [remoteId] the object href on the server and [etag] its version tag.
 * [uid] is the event's iCalendar UID.
 */
data class CalEvent(
    val id: String,
    val title: String,
    val date: String,
    val start: String = "",
    val end: String = "",
    val allDay: Boolean = false,
    val place: String = "",
    val notes: String = "",
    val endDate: String = "",
    val sourceId: String = "",
    val calendarId: String = "",
    val remoteId: String = "",
    val etag: String = "",
    val uid: String = "",
    // True when this occurrence comes from a repeating event.
    val repeats: Boolean = false,
    // True for occurrences whose calendar can only be read, never written.
    // Default false = the editable path.
    val readOnly: Boolean = false,
    // Reminder lead time in minutes (-1 = none).
    val reminder: Int = -1,
    // Pending sync action for this event; blank when nothing waits.
    val pending: String = "",
    // Optional color (ARGB). 0L = no explicit color.
    val color: Long = 0L,
)

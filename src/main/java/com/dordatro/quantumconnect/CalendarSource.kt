package com.dordatro.quantumconnect

// One calendar account with its remote calendars and last sync state.
data class CalendarSource(
    val id: String,
    val kind: String,
    val name: String,
    val url: String = "",
    val home: String = "",
    val username: String = "",
    val secret: String = "",
    val accountId: String = "",
    val calendars: List<RemoteCalendar> = emptyList(),
    val lastSync: String = "",
    val lastError: String = ""
)

package com.dordatro.quantumconnect

/** Read the phone's calendars; any failure gives an empty list. */
suspend fun foundPhoneCalendars(model: DeskViewModel): List<RemoteCalendar> =
    runCatching { PhoneCalendar.calendars(model.context) }.getOrDefault(emptyList())

package com.dordatro.quantumconnect

/** State for the whole desk: mail, contacts, calendar and settings. */
data class Desk(
    val accounts: List<Account>,
    val folders: List<MailFolder>,
    val letters: List<Letter>,
    val rules: List<Rule>,
    val contacts: List<Contact>,
    val events: List<CalEvent>,
    val welcomeHidden: Boolean = false,
    val trustedSenders: List<String> = emptyList(),
    val composeFormat: String = "html",               // default compose mode
    val serverDeletes: List<ServerDelete> = emptyList(),
    val tombstones: List<String> = emptyList(),
    val checkEvery: Int = 15,
    val notify: Boolean = true,                // notify on new arrivals
    val undoSendSeconds: Int = 5,
    val theme: String = "system",
    val swipeActions: Boolean = true,
    val phoneContacts: String = "ask",
    val peopleSearchContacts: Boolean = false,
    val sendLater: String = "icon",
    val calendarSources: List<CalendarSource> = emptyList(),
    val calendarSyncEvery: Int = 60,
    val eventReminders: Boolean = true,        // default: remind on
    val defaultReminder: Int = 10,
    val remindPhoneEvents: Boolean = false,    // also remind phone calendar events
    val weekStart: String = "sunday",          // first day of the week
    val calendarPastDays: Int = 31,
    val newEventCalendar: String = "",
    val timeFormat: String = "12",            // clock format
    val letterPaper: String = "white"        // compose-sheet paper
)

package com.dordatro.quantumconnect

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.security.NoSuchAlgorithmException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeskViewModel(application: Application) : AndroidViewModel(application) {
    private val context = application.applicationContext
    private val repo = DeskRepo(context)
    var noPhoneCalendars by mutableStateOf(false)
    /// Add a calendar source, replacing any source with the same id, then read it.

    private fun addSource(source: CalendarSource) {
        // Drop any source with the same id before appending, so ids stay unique; a replaced source
        // moves to the end of the list.
        repo.update { d -> d.copy(calendarSources = d.calendarSources.filterNot { it.id == source.id } + source) }
        CalendarScheduler.apply(context, desk)
        syncCalendars(source.id, true)
        say("${source.name} added")
    }

    /// Read the phone's calendars and add them as a calendar source.

    fun addPhoneCalendars() {
        // Only one phone source is allowed; checked before any work starts.
        if (desk.calendarSources.any { it.kind == "phone" }) {
            say("Phone calendars are already connected."); return
        }
        viewModelScope.launch {
            val found = withContext(Dispatchers.IO) { findPhoneCalendars(context) }
            // An empty result adds no source and raises the flag instead; nothing here clears it.
            if (found.isEmpty()) { noPhoneCalendars = true; return@launch }
            addSource(CalendarSource(newId(), "phone", "Phone calendars", calendars = found))
        }
    }

    /// Connect a CalDAV account.

    fun addCalDav(name: String, server: String, username: String, password: String, accountId: String, onDone: (String) -> Unit) {
        viewModelScope.launch {
            addCalDavTask(username, password, name, server, accountId, this@DeskViewModel, onDone)
        }
    }

    /// Subscribe to a calendar link.

    fun addCalendarLink(url: String, name: String, onDone: (String) -> Unit) {
        viewModelScope.launch {
            addCalendarLinkTask(url, name, this@DeskViewModel, onDone)
        }
    }

    /// Start a Microsoft sign-in with the calendar scope; the tag marks it as a calendar source.

    fun startMicrosoftCalendar(hint: String): String? =
        MicrosoftAuth.start(
            context, state = "calendar:${newId()}", loginHint = hint,
            extraScopes = "https://graph.microsoft.com/Calendars.ReadWrite offline_access openid email profile"
        )

    /// Finish a Microsoft calendar sign-in, or report its error.

    fun finishMicrosoftCalendar(signIn: MicrosoftSignIn, accountId: String) {
        if (signIn.error.isNotBlank()) { say(signIn.error); return }
        // start tags the sign-in as "calendar:<id>", so stripping the prefix gives back the id the
        // new source will use.
        val sourceId = signIn.tag.removePrefix("calendar:")
        viewModelScope.launch {
            finishMicrosoftCalendarTask(sourceId, signIn, accountId, this@DeskViewModel)
        }
    }

    /// Start a Google Calendar sign-in.

    @Throws(NoSuchAlgorithmException::class)
    fun startGoogleCalendar(hint: String): String? = GoogleAuth.start(context, hint)

    /// Finish a Google Calendar sign-in and add the source.

    fun finishGoogleCalendar(signIn: GoogleSignIn) {
        if (signIn.error.isNotBlank()) { say(signIn.error); return }
        viewModelScope.launch {
            // Matched to an existing account by email, ignoring case; with no match shareId stays
            // empty.
            val existing = desk.accounts.firstOrNull { it.email.equals(signIn.email, true) }
            val draft = CalendarSource(
                id = newId(), kind = "google", name = "Google" + if (signIn.email.isNotBlank()) " (${signIn.email})" else "",
                account = signIn.email, credential = signIn.refreshToken, shareId = existing?.id ?: ""
            )
            // The source is stored only if its calendar list loads; on failure nothing is added
            // and only the problem is reported.
            withContext(Dispatchers.IO) { CalendarSync.googleCalendars(draft.credential) }
                .onSuccess { calendars -> addSource(draft.copy(calendars = calendars)) }
                .onFailure { say("Google Calendar: ${CalendarSync.calendarProblem(it)}") }
        }
    }

    /// Remove a calendar source. Its events come off YOUR desk (your copy); untouched in the provider.

    fun removeCalendarSource(sourceId: String) {
        // Read the name before the update, since the source is gone afterwards.
        val name = desk.calendarSources.firstOrNull { it.id == sourceId }?.name ?: "Calendar"
        repo.update { d ->
            val left = d.calendarSources.filterNot { it.id == sourceId }
            val kept = d.events.filterNot { e -> e.sourceId == sourceId }
            // A new-event target inside the removed source must not dangle; clear it.
            val newCal = if (d.newEventCalendar.startsWith("$sourceId|")) "" else d.newEventCalendar
            d.copy(events = kept, calendarSources = left, newEventCalendar = newCal)
        }
        // The key is rebuilt with the same "calendar:" prefix used when the sign-in was started.
        com.dordatro.quantumconnect.MicrosoftAuth.forget("calendar:$sourceId") // drop the stored Microsoft sign-in for this source
        com.dordatro.quantumconnect.GoogleAuth.forget(sourceId) // drop the stored Google sign-in for this source
        // Removed events must drop out of the reminders too.
        CalendarScheduler.apply(context, desk); EventReminders.schedule(context, desk)
        say("$name removed. Its events stay in that calendar.")
    }

    /// Show or hide one calendar inside a source. Showing it re-reads the source;
    /// hiding it reschedules the reminders.

    fun showCalendar(sourceId: String, calendarId: String, shown: Boolean) {
        repo.update { d ->
            d.copy(calendarSources = d.calendarSources.map { source ->
                if (source.id != sourceId) source else source.copy(
                    calendars = source.calendars.map { c ->
                        if (c.id == calendarId) c.copy(shown = shown) else c
                    }
                )
            })
        }
        // Hiding needs no re-read, only a reminder reschedule without that calendar's events.
        if (shown) syncCalendars(sourceId, true) else EventReminders.schedule(context, desk)
    }

    /// Re-read a source's calendar list.

    fun refreshCalendarList(sourceId: String) {
        val source = desk.calendarSources.firstOrNull { it.id == sourceId } ?: return
        viewModelScope.launch {
            refreshCalendarListTask(source, this@DeskViewModel, sourceId)
        }
    }

    fun addContact(address: Address) {
        if (address.email.isBlank()) return
        // Duplicate check ignores case and covers every email of each contact.
        if (desk.contacts.any { c -> c.emails.any { it.equals(address.email, true) } }) {
            say(address.name.ifBlank { address.email } + " is already in your address book."); return
        }
        val name = address.name.ifBlank { address.email.substringBefore('@') }
        repo.update { d -> d.copy(contacts = d.contacts + Contact(id = newId(), name = name, emails = listOf(address.email))) }
        say("$name added to People")
    }
    /// Add a picked phone contact to People.

    fun addPhoneContact(match: PhoneMatch) {
        viewModelScope.launch {
            addPhoneContactTask(match, this@DeskViewModel)
        }
    }

    fun blockSender(email: String) {
        val clean = email.trim()
        if (clean.isBlank()) return
        act("Blocked $clean") { d ->
            d.copy(blockedSenders = (d.blockedSenders + clean.lowercase()).distinct())
        }
    }

}

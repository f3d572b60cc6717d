/*
 * Drives the calendar features end to end through the view model: CalDAV sources on a local
 * server, read-only calendar links served over HTTP, the phone's provider, a stubbed Google
 * calendar service, and reminders for local events raised by alarms. Each test launches
 * MainActivity, acts on the model and polls with waitFor until the desk shows the result. Most
 * event times are built from today in the system zone, so the expected clock times match whatever
 * zone the test runs in.
 */
package com.dordatro.quantumconnect

import android.app.AlarmManager
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.dordatro.quantumconnect.stubs.CloudStub
import com.dordatro.quantumconnect.stubs.FakePhoneProvider
import java.net.InetAddress
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.Month
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Relies on AppTest for the granted calendar permissions, the synchronous WorkManager and the wait
 * after each test.
 */
class CalendarJobsTest : AppTest() {
    private val today: LocalDate = LocalDate.now()
    /**
     * The iCalendar UTC form, such as 20260101T000000Z, which the DTSTAMP line in the first test
     * also uses.
     */
    private val stamp = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
    /**
     * The first Monday of the month that is monthsAhead months after today's month.
     */
    private fun firstMonday(monthsAhead: Long) = today.plusMonths(monthsAhead).with(TemporalAdjusters.firstInMonth(DayOfWeek.MONDAY))
    /**
     * Turns a local hour today into a UTC stamp. In a zone two hours ahead of UTC, utc(10) gives
     * 08:00 UTC, which the app must show again as 10:00.
     */
    private fun utc(hour: Int) = today.atTime(hour, 0).atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneId.of("UTC")).format(stamp)

    /** Waits for an add that reports through onDone; gives its problem, null when added. */
    private fun added(add: ((String?) -> Unit) -> Unit): String? {
        // The callback may run on another thread after add returns, so done is polled instead of
        // read once.
        var done = false
        var problem: String? = null
        add { problem = it; done = true }
        waitFor { done }
        return problem
    }

    /**
     * The event carries an ATTENDEE line that the app does not edit. The test checks that this
     * line survives a round trip.
     */
    @Test
    fun calDavEventsComeInAndEditsGoBackKeepingTheirOtherLines() = Radicale().use { dav ->
        assertEquals(201, dav.send("MKCALENDAR", "ann/work/").first)
        // MKCALENDAR must answer 201 before any events can be put into the collection.
        dav.send("PUT", "ann/work/standup.ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\n" +
            "UID:standup\r\nDTSTAMP:20260101T000000Z\r\nDTSTART:${utc(10)}\r\nDTEND:${utc(11)}\r\nSUMMARY:Standup\r\n" +
            "ATTENDEE:mailto:jon@example.com\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n")
        // The first add targets a port where nothing answers, so it must report a problem.
        val vm = launch().vm
        assertNotNull(added { vm.addCalDav("Work", "http://127.0.0.1:1/", "ann", "pw", "", it) })
        // A redirect to another address, though it ends in the same two numbers, gets no password.
        MockWebServer().use { away ->
            away.enqueue(MockResponse().setResponseCode(401))
            away.start(InetAddress.getByName("127.1.0.1"), 0)
            MockWebServer().use { near ->
                near.enqueue(MockResponse().setResponseCode(301).setHeader("Location", "http://127.1.0.1:${away.port}/"))
                // The add follows the 301 redirect, and the away server's 401 makes it fail.
                assertNotNull(added { vm.addCalDav("Work", "http://127.0.0.1:${near.port}/", "ann", "pw", "", it) })
                // The request that reached the away server must carry no Authorization header.
                assertNull(away.takeRequest().getHeader("Authorization"))
            }
        }
        // A null result means the source was added without a problem.
        assertNull(added { vm.addCalDav("Work", "http://127.0.0.1:${dav.port}/", "ann", "pw", "", it) })
        waitFor { vm.desk.events.any { it.title == "Standup" } }
        val standup = vm.desk.events.single { it.title == "Standup" }
        // The event was stored at utc(10), so showing it as 10:00 proves it was converted back to
        // the local zone.
        assertEquals("10:00", standup.start)
        // false saves an existing event, while the Retro save below passes true for a new one.
        vm.saveEvent(standup.copy(title = "Standup moved", place = "Hall"), false)
        // An empty pending list is taken as the sign that the edit reached the server.
        waitFor { vm.desk.events.any { it.title == "Standup moved" && it.pending.isEmpty() } }
        val held = dav.send("GET", "ann/work/standup.ics").second
        // The stored file must hold the new title and place and still keep the attendee line.
        assertTrue(held, held.contains("SUMMARY:Standup moved") && held.contains("LOCATION:Hall") && held.contains("ATTENDEE:mailto:jon@example.com"))
        vm.saveEvent(CalEvent("new", "Retro", today.toString(), "15:00", "16:00", sourceId = standup.sourceId, calendarId = standup.calendarId), true)
        waitFor { vm.desk.events.any { it.title == "Retro" && it.pending.isEmpty() } }
        vm.deleteEvent(vm.desk.events.single { it.title == "Standup moved" })
        // A 404 for the file shows that the delete reached the server.
        waitFor { dav.send("GET", "ann/work/standup.ics").first == 404 }
    }

    /**
     * The feed holds a weekly event and three all-day monthly or yearly rules. Together they cover
     * counted repeats and the nth weekday of a month.
     */
    @Test
    fun aCalendarLinkIsReadWithItsRepeatsAndSyncedInTheBackground() = MockWebServer().use { web ->
        val feed = "BEGIN:VCALENDAR\r\nX-WR-CALNAME:Team calendar\r\nBEGIN:VEVENT\r\nUID:team\r\nDTSTART:${utc(9)}\r\n" +
            "DURATION:PT30M\r\nRRULE:FREQ=WEEKLY;COUNT=4\r\nSUMMARY:Team\r\nEND:VEVENT\r\n" +
            // The nth weekday of a month: the first Monday, the last Friday, the fourth Thursday of November.
            listOf("First" to "${firstMonday(1).format(DateTimeFormatter.BASIC_ISO_DATE)}\r\nRRULE:FREQ=MONTHLY;BYDAY=1MO;COUNT=3",
                "Last" to "20260130\r\nRRULE:FREQ=MONTHLY;BYDAY=-1FR", "Fourth" to "20201126\r\nRRULE:FREQ=YEARLY;BYMONTH=11;BYDAY=4TH")
                .joinToString("") { (t, rule) -> "BEGIN:VEVENT\r\nUID:$t\r\nSUMMARY:$t\r\nDTSTART;VALUE=DATE:$rule\r\nEND:VEVENT\r\n" } +
            "END:VCALENDAR\r\n"
        // Only /team.ics returns the feed, and any other path returns an HTML page.
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/team.ics") MockResponse().setBody(feed) else MockResponse().setBody("<html>no</html>")
        }
        val vm = launch().vm
        // An HTML answer is refused with this exact message.
        assertEquals("That link isn't a calendar (.ics) file.", added { vm.addCalendarLink(web.url("/page").toString(), "", it) })
        assertNull(added { vm.addCalendarLink(web.url("/team.ics").toString(), "", it) })
        // COUNT=4 on a weekly rule gives four occurrences.
        waitFor { vm.desk.events.count { it.title == "Team" } == 4 }
        val source = vm.desk.calendarSources.single()
        // The source's name comes from the feed's X-WR-CALNAME line.
        assertEquals("Team calendar", source.name)
        val team = vm.desk.events.filter { it.sourceId == source.id && it.title == "Team" }
        // The weekly occurrences fall today and one, two and three weeks later.
        assertEquals((0L..3).map { today.plusWeeks(it).toString() }, team.map { it.date })
        // Events read from a link are marked as repeating and cannot be edited.
        assertTrue(team.all { it.repeats && it.readOnly })
        fun dates(title: String) = vm.desk.events.filter { it.title == title }.map { LocalDate.parse(it.date) }.sorted()
        // COUNT=3 from next month's first Monday gives the first Mondays one, two and three months
        // ahead.
        assertEquals((1L..3).map { firstMonday(it) }, dates("First"))
        // A Friday is the month's last one when the date a week later is in another month.
        assertTrue(dates("Last").isNotEmpty() && dates("Last").all { it.dayOfWeek == DayOfWeek.FRIDAY && it.plusWeeks(1).month != it.month })
        // A fourth Thursday always falls on day 22 to 28, because the first one falls on day 1 to
        // 7.
        assertTrue(dates("Fourth").isNotEmpty() && dates("Fourth").all { it.month == Month.NOVEMBER && it.dayOfWeek == DayOfWeek.THURSDAY && it.dayOfMonth in 22..28 })
        // The background sync: CalendarScheduler's periodic work runs CalendarSyncWorker.
        vm.update { d -> d.copy(calendarSources = d.calendarSources.map { it.copy(lastSync = "") }) }
        // The sync cleared lastSync just above, so only the background job can fill it again.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("quantumconnect-calendar-sync").get().single()
        // Meeting the constraints and the period delay through the test driver makes the
        // synchronous executor run the periodic worker.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(work.id)
        waitFor { vm.desk.calendarSources.single().lastSync.isNotEmpty() }
    }

    @Test
    fun phoneCalendarsAreReadAndWrittenThroughTheProvider() {
        // Registering the provider under the calendar authority sends PhoneCalendar's queries to
        // it.
        Robolectric.setupContentProvider(FakePhoneProvider::class.java, CalendarContract.AUTHORITY)
        val resolver = app.contentResolver
        // Owner access is above contributor, so PhoneCalendar reports this calendar as writable.
        resolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Home"); put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF22908F.toInt())
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER) })
        // Nine o'clock today in local time, in epoch milliseconds, as DTSTART expects.
        val nine = today.atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        resolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, 1); put(CalendarContract.Events.TITLE, "Dentist")
            // 3_600_000 ms is one hour, so the event runs from 9 to 10.
            put(CalendarContract.Events.DTSTART, nine); put(CalendarContract.Events.DTEND, nine + 3_600_000); put(CalendarContract.Events.ALL_DAY, 0) })
        val vm = launch().vm
        vm.addPhoneCalendars()
        waitFor { vm.desk.events.any { it.title == "Dentist" } }
        // The provider's UTC milliseconds are shown as local time again.
        assertEquals("09:00", vm.desk.events.single { it.title == "Dentist" }.start)
        val source = vm.desk.calendarSources.single { it.kind == "phone" }
        // The 15-minute reminder is written as a reminder row and then read back through the
        // reminder query.
        vm.saveEvent(CalEvent("gym", "Gym", today.toString(), "18:00", "19:00", sourceId = source.id, calendarId = "1", reminder = 15), true)
        waitFor { vm.desk.events.any { it.title == "Gym" } }
        assertEquals(15, vm.desk.events.single { it.title == "Gym" }.reminder)
        vm.deleteEvent(vm.desk.events.single { it.title == "Dentist" })
        waitFor { vm.desk.events.none { it.title == "Dentist" } }
        // A second connect is refused with a notice rather than adding another phone source.
        vm.addPhoneCalendars()
        assertEquals("Phone calendars are already connected.", vm.notice!!.text)
    }

    /**
     * The source is put into the desk directly, with a secret from the stub's sign-in, because the
     * sign-in flow is switched off.
     */
    @Test
    fun googleSourcesSyncAndSourcesAreShownHiddenRefreshedAndRemoved() = CloudStub().use { cloud ->
        cloud.calendar("primary", "Ann")
        // The event has an etag and timed start and end values carrying the local offset.
        cloud.events.getValue("primary")["g1"] = JSONObject().put("id", "g1").put("summary", "Lunch").put("etag", "\"1\"")
            .put("start", JSONObject().put("dateTime", today.atTime(12, 0).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString()))
            .put("end", JSONObject().put("dateTime", today.atTime(13, 0).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString()))
        val vm = launch().vm
        // The sign-in call returns this message instead of starting a sign-in.
        assertEquals("Google sign-in isn't switched on in this build. Use the calendar's secret iCal address instead.",
            vm.startGoogleCalendar("ann@gmail.example"))
        vm.update { it.copy(calendarSources = listOf(CalendarSource("g", "google", "Google (ann)", secret = cloud.signIn("ann@gmail.example"),
            calendars = listOf(RemoteCalendar("primary", "Ann", writable = true))))) }
        // Opening the calendar starts a sync of the injected source.
        vm.calendarOpened()
        waitFor { vm.desk.events.any { it.title == "Lunch" } }
        vm.saveEvent(vm.desk.events.single { it.title == "Lunch" }.copy(title = "Long lunch"), false)
        // The stub's copy of the event shows that the edit was sent.
        waitFor { cloud.events.getValue("primary").getValue("g1").getString("summary") == "Long lunch" }
        cloud.calendar("family", "Family")
        // Refreshing the list picks up the calendar added to the stub.
        vm.refreshCalendarList("g")
        waitFor { vm.desk.calendarSources.single().calendars.size == 2 }
        // Hiding the calendar hides its events at once, with no wait.
        vm.showCalendar("g", "primary", false)
        assertTrue(eventsOn(vm.desk, today.toString()).none { it.sourceId == "g" })
        // Removing a source drops its events from the desk only, as the notice says.
        vm.removeCalendarSource("g")
        assertEquals("Google (ann) removed. Its events stay in that calendar.", vm.notice!!.text)
        assertTrue(vm.desk.events.none { it.sourceId == "g" })
    }

    @Test
    fun localEventsRemindWhenDueAndTheAlarmComesBackAfterBoot() {
        // Tests local events, which have no source and use reminders that AlarmManager schedules.
        val vm = launch().vm
        val now = ZonedDateTime.now()
        val soon = now.plusMinutes(5)
        val later = now.plusHours(3)
        // The reminder lead of 10 minutes is longer than the 5 minutes until the event, so its
        // reminder time has already passed.
        vm.saveEvent(CalEvent("soon", "Call Jon", soon.toLocalDate().toString(), soon.toLocalTime().withNano(0).toString().take(5), reminder = 10), true)
        vm.saveEvent(CalEvent("later", "Choir", later.toLocalDate().toString(), later.toLocalTime().toString().take(5), reminder = 0), true)
        // New events are appended in the order they were saved.
        assertEquals(listOf("soon", "later"), vm.desk.events.takeLast(2).map { it.id })
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The next alarm is still set in the future.
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())
        // Firing the alarm by hand must post Call Jon's notification, whose reminder is already
        // due.
        alarm.operation!!.send()
        waitFor { "Call Jon" in notificationTitles() }
        // Clears every scheduled alarm, as a reboot would.
        alarms.scheduledAlarms.toList().forEach { app.getSystemService(AlarmManager::class.java)!!.cancel(it.operation!!) }
        // The boot broadcast must schedule the alarm again from the desk.
        CalendarBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNotNull(alarms.peekNextScheduledAlarm())
        // A local event is deleted from the desk at once.
        vm.deleteEvent(vm.desk.events.single { it.id == "later" })
        assertTrue(vm.desk.events.none { it.id == "later" })
    }
}

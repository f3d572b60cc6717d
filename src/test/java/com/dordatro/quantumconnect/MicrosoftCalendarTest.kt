/*
 * Runs the whole Microsoft calendar sign-in against CloudStub, which stands in for the cloud
 * calendar and holds one calendar. Starting sign-in opens a browser page. The test fetches that
 * page and passes the redirect target back to the activity as a VIEW intent, as a browser would.
 * Once the source shows up, saving an event must write it to the stub.
 */
package com.dordatro.quantumconnect

import android.content.Intent
import android.net.Uri
import com.dordatro.quantumconnect.stubs.CloudStub
import java.net.URL
import java.time.LocalDate
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** On its own: the sign-in result reaches the screen through Compose, which works once per test JVM. */
class MicrosoftCalendarTest : AppTest() {
    private val today: LocalDate = LocalDate.now()

    @Test
    fun microsoftCalendarSignsInThroughTheRedirectAndWritesToGraph() = CloudStub().use { cloud ->
        cloud.calendar("cal-1", "Calendar")
        val a = launch()
        assertNull(a.vm.startMicrosoftCalendar("ann@outlook.example"))
        val page = URL(shadowOf(app).nextStartedActivity.dataString).openConnection() as HttpsURLConnection
        // Redirects are not followed, so the Location header still holds the app's own callback
        // URI.
        page.instanceFollowRedirects = false
        a.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))))
        waitFor(step = 20) { a.vm.desk.calendarSources.any { it.kind == "microsoft" } }
        val source = a.vm.desk.calendarSources.single()
        assertEquals("Outlook (ann@outlook.example)" to listOf("cal-1"), source.name to source.calendars.map { it.id })
        a.vm.saveEvent(CalEvent("m1", "Review", today.toString(), "14:00", "15:00", sourceId = source.id, calendarId = "cal-1"), true)
        // An empty pending field is used as the sign that the write has reached the stub.
        waitFor { a.vm.desk.events.any { it.title == "Review" && it.pending.isEmpty() } }
        assertEquals("Review", cloud.events.getValue("cal-1").values.single().getString("subject"))
    }
}

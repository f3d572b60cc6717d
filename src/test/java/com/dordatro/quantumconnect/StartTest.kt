/*
 * Builds MainActivity with a mailto VIEW intent, after storing a dark theme and a 24-hour clock.
 * It checks that start-up applies those settings, installs the crash handler and shows the sample
 * desk. The mailto address must be queued in ShareInbox and Compose must fill the content view.
 * AppVisible.shown has to follow resume and pause.
 */
package com.dordatro.quantumconnect

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.platform.ComposeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : AppTest() {
    @Test
    fun startOpensTheSampleDeskAndTakesAMailtoIntent() {
        // Stored before the activity is built, so setup() finds these settings when it starts.
        repo.update { it.copy(theme = "dark", timeFormat = "24") }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("mailto:ann@example.com?subject=Hi"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        assertTrue(Palette.current === DarkPalette && Clock.use24)
        assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.contains("CrashReport"))
        assertTrue(AppVisible.shown)
        assertEquals(sampleDesk().accounts, activity.vm.desk.accounts)
        assertEquals(listOf("ann@example.com"), ShareInbox.pending!!.to)
        val root = activity.get().window.decorView as android.view.ViewGroup
        assertTrue((root.findViewById<android.view.ViewGroup>(android.R.id.content))!!.getChildAt(0) is ComposeView)
        activity.pause()
        assertTrue(!AppVisible.shown)
    }
}

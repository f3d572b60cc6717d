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
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("mailto:ann@example.com?subject=Hi"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.contains("CrashReport"))
        assertTrue(AppVisible.shown)
        assertEquals(listOf("acct-north", "acct-parish"), activity.vm.desk.accounts.map { it.id })
        assertEquals(listOf("ann@example.com"), ShareInbox.pending!!.to)
        val root = activity.get().window.decorView as android.view.ViewGroup
        assertTrue((root.findViewById<android.view.ViewGroup>(android.R.id.content))!!.getChildAt(0) is ComposeView)
        activity.pause()
        assertTrue(!AppVisible.shown)
    }
}

package com.dordatro.quantumconnect

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dordatro.quantumconnect.stubs.FakeAndroidKeyStore
import java.io.File
import kotlinx.coroutines.sync.Mutex
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The app in its host: Robolectric's Application, with the stand-ins the jobs need. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val repo: DeskRepo get() = DeskRepo.get(app)

    @Before
    fun host() {
        FakeAndroidKeyStore.install()
        // The view-model factory keeps the first Application it saw; each test has a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        Bodies.useDir(File(app.filesDir, "bodies"))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Work still running ends in this test, not in the next; each test's Application installs its own crash handler. */
    @After
    fun leave() {
        val calendarLock = CalendarSync::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(CalendarSync) as Mutex
        lastVm?.let { vm -> waitFor { !vm.busy && !vm.calendarBusy && !calendarLock.isLocked } }
        Thread.setDefaultUncaughtExceptionHandler(null)
    }

    /** Starts MainActivity as the launcher does; its model is the app's. */
    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    val ActivityController<MainActivity>.vm: DeskViewModel
        get() = ViewModelProvider(get())[DeskViewModel::class.java].also { lastVm = it }
    var lastVm: DeskViewModel? = null

    /** Runs the main looper, its clock going [step] ms a turn, until [done] holds, for at most [seconds]. */
    fun waitFor(seconds: Int = 30, step: Long = 0, done: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out; the log: " + repo.desk.accounts.joinToString("\n") { ConnectionLog.read(app, it.id).takeLast(2000) } }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            Thread.sleep(10)
        }
    }

    fun notificationTitles() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString("android.title") }

    /** Runs [action] on the model and waits for its work to end; gives the notice it left. */
    fun DeskViewModel.after(step: Long = 0, action: DeskViewModel.() -> Unit): String {
        val shown = notice?.id
        action()
        var seen: Notice? = null
        waitFor(step = step) { if (seen == null) seen = notice?.takeIf { it.id != shown }; seen != null && !busy }
        return seen!!.text
    }
}

package com.dordatro.quantumconnect

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The app's one activity: holds the desk's model, follows its settings and takes launching intents. */
class MainActivity : ComponentActivity() {
    private val vm: DeskViewModel by viewModels()
    private val main = Handler(Looper.getMainLooper())
    private val whileShown = object : Runnable {
        override fun run() {
            vm.syncWhileShown()
            main.postDelayed(this, ON_SCREEN_CHECK_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        take(intent)
        vm.syncOnOpen()
        setContent {
            val desk = vm.desk
            val configuration = LocalConfiguration.current
            SideEffect {
                Palette.choose(desk.theme, configuration)
                Clock.follow(desk)
            }
            MicrosoftAuth.result?.takeIf { it.tag.startsWith("calendar:") }?.let { signIn ->
                LaunchedEffect(signIn) { MicrosoftAuth.result = null; vm.finishMicrosoftCalendar(signIn, "") }
            }
            GoogleAuth.result?.let { signIn ->
                LaunchedEffect(signIn) { GoogleAuth.result = null; vm.finishGoogleCalendar(signIn) }
            }
            val p = Palette.current
            Column(Modifier.fillMaxSize().background(p.background).padding(16.dp)) {
                Text(stringResource(R.string.app_name), color = p.accent, fontSize = 22.sp)
                desk.accounts.forEach { a ->
                    val unread = desk.letters.count { it.accountId == a.id && it.unread && roleOf(desk, it.folderId) == "inbox" }
                    Text("${a.name} · ${a.email} · $unread unread", color = p.text, modifier = Modifier.padding(top = 8.dp))
                }
                vm.notice?.let { notice ->
                    Row(Modifier.padding(top = 16.dp).background(p.bar).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(notice.text, color = p.text, modifier = Modifier.weight(1f))
                        if (notice.undo) TextButton(onClick = { vm.undo() }) { Text("Undo", color = p.accent) }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        take(intent)
    }

    override fun onResume() {
        super.onResume()
        AppVisible.shown = true
        vm.syncOnResume()
        PushControl.apply(this, vm.desk)
        CalendarScheduler.apply(this, vm.desk)
        EventReminders.schedule(this, vm.desk)
        main.postDelayed(whileShown, ON_SCREEN_CHECK_MS)
    }

    override fun onPause() {
        AppVisible.shown = false
        main.removeCallbacks(whileShown)
        super.onPause()
    }

    /** A Microsoft sign-in redirect finishes the sign-in; anything else may be a share or mailto. */
    private fun take(intent: Intent?) {
        val data = intent?.data
        if (intent?.action == Intent.ACTION_VIEW && data?.scheme == packageName && data.host == "oauth") {
            MicrosoftAuth.finish(this, data)
            return
        }
        ShareIntake.read(this, intent)?.let { ShareInbox.pending = it }
    }
}

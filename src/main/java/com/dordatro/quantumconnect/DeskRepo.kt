package com.dordatro.quantumconnect

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The one desk of the app, kept in `desk.json` under filesDir. Every part of the app (screens,
 * workers, receivers, the push service) reads and changes it through [get]'s shared instance.
 * Letter bodies too large for the list are kept apart by [Bodies].
 */
class DeskRepo private constructor(private val app: Context) {

    private val file = File(app.filesDir, "desk.json")
    private val state = mutableStateOf(load())
    private val saver = Executors.newSingleThreadExecutor { r -> Thread(r, "desk-save").apply { isDaemon = true } }
    private val queued = AtomicBoolean(false)
    @Volatile private var saved: Desk? = if (file.exists()) state.value else null

    /** The current desk; Compose state, so a screen that reads it follows its changes. */
    val desk: Desk get() = state.value

    /** Applies [block] to the newest desk, atomically, and saves the result in the background. */
    fun update(block: (Desk) -> Desk) {
        synchronized(this) { state.value = stashed(block(state.value)) }
        if (queued.compareAndSet(false, true)) saver.execute { queued.set(false); flush() }
    }

    fun replace(desk: Desk) = update { desk }

    /** Writes the desk now if it changed since it was last written. */
    fun flush() {
        synchronized(file) {
            val now = desk
            if (now === saved) return
            Bodies.settle()
            val tmp = File(file.path + ".tmp")
            tmp.bufferedWriter().use { now.writeJson(it, KeystoreSecrets) }
            if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
            saved = now
        }
    }

    private fun load(): Desk {
        Bodies.init(app)
        val desk = if (file.exists()) file.bufferedReader().use { readDesk(it, KeystoreSecrets) } else sampleDesk()
        // Bodies whose letters left the desk are dropped once, at start, so an undo can still
        // bring a letter back whole while the app runs.
        Bodies.sweep(desk.letters.map { it.id })
        return stashed(desk)
    }

    private fun stashed(desk: Desk): Desk =
        if (desk.letters.none(Bodies::needsMoving)) desk
        else desk.copy(letters = desk.letters.map { Bodies.stash(it) })

    companion object {
        @Volatile private var shared: DeskRepo? = null

        /** The app's one repo. */
        fun get(context: Context): DeskRepo = synchronized(this) {
            val app = context.applicationContext
            shared?.takeIf { it.app === app } ?: DeskRepo(app).also { shared = it }
        }
    }
}

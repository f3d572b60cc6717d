/*
 * Saves the text of an uncaught exception to a file in the app's files directory, so a later
 * launch can read it. `install` wraps the current default handler in a Recorder, which writes
 * `describe`'s text and then passes the error on to that handler. `pending` returns the saved text
 * when it is present and not blank, and `clear` deletes it.
 */
package com.dordatro.quantumconnect

import android.content.Context
import android.os.Build
import java.io.File
import java.time.Instant

object CrashReport {
    private const val FILE_NAME = "last-crash.txt"

    fun install(context: Context) {
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Returning when a Recorder is already installed stops repeated calls from chaining one
        // Recorder to another.
        if (previous is Recorder) return
        Thread.setDefaultUncaughtExceptionHandler(Recorder(app, previous))
    }

    fun pending(context: Context): String? = try {
        File(context.filesDir, FILE_NAME)
            .takeIf { it.exists() }
            ?.readText()
            ?.takeIf { it.isNotBlank() }
    } catch (_: Exception) {
        null
    }

    fun clear(context: Context) {
        try {
            File(context.filesDir, FILE_NAME).delete()
        } catch (_: Exception) {
        }
    }

    fun describe(threadName: String, error: Throwable, at: String = Instant.now().toString()): String {
        val text = StringBuilder()
        text.appendLine("Quantum Connect $APP_VERSION")
        text.appendLine("Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}")
        text.appendLine("Time: $at")
        text.appendLine("Thread: $threadName")
        text.appendLine()
        // Only the first 24,000 characters of the stack trace are kept, so a very deep cause chain
        // stays bounded.
        text.append(error.stackTraceToString().take(24_000))
        return text.toString()
    }

    private class Recorder(
        private val app: Context,
        private val next: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, error: Throwable) {
            // A write failure is swallowed so the previous handler still receives the crash.
            try {
                File(app.filesDir, FILE_NAME).writeText(describe(thread.name, error))
            } catch (_: Throwable) {
            }
            next?.uncaughtException(thread, error)
        }
    }
}

package com.dordatro.quantumconnect

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads a backup back into a desk value. Every failure falls back to null.
// Streamed in on IO rather than read into one string.
suspend fun restoreBackup(model: DeskViewModel, uri: Uri): Desk? {
    return withContext(Dispatchers.IO) {
        try {
            model.context.contentResolver.openInputStream(uri)?.bufferedReader()
                ?.use { reader -> readDesk(reader, KeystoreSecrets) { Bodies.stash(it, true) } }
        } catch (e: Exception) {
            null
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is not an Exception, so an oversized backup needs its own catch to
            // return null instead of crashing.
            null
        }
    }
}

package com.dordatro.quantumconnect

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Writes the snapshot out, streamed and on IO. Returns false when the file
// cannot be opened or written.
suspend fun saveBackup(model: DeskViewModel, uri: Uri, snapshot: Desk): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            // use returns Unit once the stream opens, so the test is true. A null stream from the
            // resolver gives false.
            model.context.contentResolver.openOutputStream(uri)?.bufferedWriter()
                ?.use { out -> snapshot.writeJson(out, PlainSecrets, 2, Bodies::full) } != null
        } catch (e: Exception) {
            false
        } catch (e: OutOfMemoryError) {
            false
        }
    }
}

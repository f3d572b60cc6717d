/*
 * Copies each picked document into the app's outbox on the IO dispatcher, taking its display name,
 * size and MIME type from the content resolver. A URI that fails is skipped. If fewer attachments
 * result than URIs given, the model shows a notice, and then onDone receives the attachments that
 * succeeded.
 */
package com.dordatro.quantumconnect

import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copy picked/shared documents into the outbox (off the main thread), keeping their display names. */
suspend fun importFilesCoroutine(
    uris: List<Uri>,
    model: DeskViewModel,
    onDone: (List<AttachmentMeta>) -> Unit,
) {
    val added = withContext(Dispatchers.IO) {
        val out = mutableListOf<AttachmentMeta>()
        for (uri in uris) {
            try {
                val cr = model.context.contentResolver
                // Fallbacks for when the query returns no row or a null name; -1 marks an unknown
                // size.
                var name = "attachment"
                var size = -1L
                cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                    ?.use { c -> if (c.moveToFirst()) {
                        name = c.getString(0) ?: name
                        if (!c.isNull(1)) size = c.getLong(1)
                    } }
                val mime = cr.getType(uri) ?: "application/octet-stream"
                val dir = File(model.context.filesDir, "outbox/${newId()}").apply { mkdirs() }
                val file = File(dir, model.safeName(name))
                cr.openInputStream(uri)?.use { input -> FileOutputStream(file).use { o -> input.copyTo(o) } }
                    ?: continue
                // An unknown size (-1) falls back to the copied file's length.
                out.add(AttachmentMeta(name = name, size = (if (size >= 0) size else file.length()).toInt(), type = mime, localPath = file.path))
            } catch (e: Exception) { /* skip an unreadable file */ }
        }
        out
    }
    // Each URI adds at most one entry, so a shorter list means some failed.
    if (added.size < uris.size) model.say("Some files could not be attached.")
    onDone(added)
}

package com.dordatro.quantumconnect

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeskViewModel(application: Application) : AndroidViewModel(application) {

    internal val context: Context = application.applicationContext
    internal val repo = DeskRepo(context)

    /** Deletes a folder. Its letters move to the Trash. */
    fun deleteFolder(folderId: String, onDone: () -> Unit) {
        // A missing folder or account returns without a message, and onDone never runs.
        val folder = desk.folders.find { it.id == folderId } ?: return
        val account = desk.accounts.find { it.id == folder.accountId } ?: return
        // Ids are taken before launching, so letters filed into the folder afterwards are not
        // moved.
        val inside = desk.letters.filter { it.folderId == folderId }.map { it.id }.toSet()
        viewModelScope.launch {
            setBusy(true)
            try {
                // Letters go to Trash first, so if the server step below throws, they stay in
                // Trash and the folder stays listed.
                repo.update { it.moveToRole(inside, "trash") }
                if (account.protocol == "imap" && folder.remotePath.isNotBlank()) {
                    if (!canConnect(account)) throw IllegalStateException(
                        "${account.name} needs its password."
                    )
                    flushNow()
                    withContext(Dispatchers.IO) { MailBridge.deleteFolderRemote(account, folder) }
                }
                repo.update { d ->
                    d.copy(folders = d.folders.filterNot { it.id == folderId })
                }
                say(
                    if (inside.isEmpty()) "Folder deleted"
                    else "Folder deleted; its letters are in Trash"
                )
                onDone()
            } catch (e: Exception) {
                // Only the password check throws IllegalStateException here; its message is shown
                // as written, other errors go through MailBridge.explain.
                val reason = if (e is IllegalStateException) e.message
                    else MailBridge.explain(e)
                say("Folder not deleted: $reason")
            } finally { setBusy(false) }
        }
    }

    /** Makes a filename safe to save under. */
    internal fun safeName(name: String): String =
        name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").take(120).ifBlank { "attachment" }

    /** Where an attachment lives on this phone, so it is downloaded once and
     *  reopened afterwards. */
    fun attachmentFile(letter: Letter, attachment: AttachmentMeta): File =
        attachmentCacheFile(context, letter, attachment)

    /** Loads an attachment in the background. [onReady] runs once the file is there —
     *  use it to open the attachment, not in place of the load. */
    fun withAttachment(letter: Letter, attachment: AttachmentMeta, onReady: (File) -> Unit) {
        val file = attachmentFile(letter, attachment)
        // Already on this phone — open it straight away.
        if (file.exists() && file.length() > 0) {
            onReady(file)
            return
        }
        val account = desk.accounts.find { it.id == letter.accountId }
        if (account == null || account.protocol == "local" || attachment.part.isBlank()) {
            say("This attachment is not available on this phone.")
            return
        }
        // Keyed per letter, so the same part number in two letters downloads separately.
        val key = "${letter.id}/${attachment.part}"
        if (key in downloading) return   // a second tap is not a second download

        viewModelScope.launch {
            setDownloading(downloading + key)
            try {
                withContext(Dispatchers.IO) {
                    MailBridge.downloadAttachment(account, letter, attachment, file)
                }
                onReady(file)
            } catch (e: Exception) {
                say("Could not download ${attachment.name}: ${MailBridge.explain(e)}")
            } finally {
                // Cleared in finally, so a failed download can be retried with another tap.
                setDownloading(downloading - key)
            }
        }
    }

    /** Fetches the original message file from the server and hands it to [onReady].
     *  A local mailbox, or a letter without a message id, has nothing to download. */
    fun withOriginal(letter: Letter, onReady: (File) -> Unit) {
        val account = desk.accounts.find { it.id == letter.accountId }
        if (account == null || account.protocol == "local" || letter.messageId.isBlank()) {
            say("This letter has no copy on a mail server.")
            return
        }
        val file = File(
            context.cacheDir,
            "attachments/${letter.id.replace(Regex("[^A-Za-z0-9_-]"), "_").take(60)}/original.eml"
        )
        viewModelScope.launch {
            say("Getting the original from the server…")
            try {
                withContext(Dispatchers.IO) { MailBridge.downloadOriginal(account, letter, file) }
                onReady(file)
            } catch (e: Exception) {
                say("Could not get the original: ${MailBridge.explain(e)}")
            }
        }
    }

}

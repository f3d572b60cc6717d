package com.dordatro.quantumconnect

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeskViewModel(app: Application, val repo: DeskRepo) : AndroidViewModel(app) {

    /** Make a folder. For IMAP it is made on the server first and only added here
     *  once the server has made it; otherwise it lives only on this phone. */
    fun createFolder(accountId: String, name: String, parentId: String?, onDone: (MailFolder?) -> Unit) {
        val account = desk.accounts.firstOrNull { it.id == accountId } ?: return
        // A slash becomes a dash, so "Bills/Tax" is kept as the one name "Bills-Tax".
        val safe = name.trim().replace("/", "-")
        if (safe.isEmpty()) return
        // Names clash regardless of case, but only with custom folders of the same account.
        if (desk.folders.any {
                it.accountId == accountId && it.name.equals(safe, ignoreCase = true) && it.role == "custom"
            }) {
            say("There is already a folder called $safe.")
            return
        }
        if (account.protocol != "imap") {
            // Not IMAP: the folder is only kept on this phone.
            val folder = MailFolder(newId(), accountId, safe, "custom")
            repo.update { it.copy(folders = it.folders + folder) }
            say(if (account.protocol == "pop3") "Folder made on this phone (POP3 has no server folders)." else "Folder made")
            onDone(folder)
            return
        }
        if (!account.canConnect()) {
            say("${account.name} needs its password before folders can be made on the server.")
            return
        }
        // An unknown parent, or one without a server path, gives a null parent path.
        val parentPath = parentId?.let { pid -> desk.folders.firstOrNull { it.id == pid }?.remotePath }
        viewModelScope.launch {
            setBusy(true)
            try {
                // The folder is stored only after the server returns its path. On failure nothing
                // is stored and onDone gets null.
                val path = withContext(Dispatchers.IO) { MailBridge.createFolder(account, safe, parentPath) }
                val folder = MailFolder(newId(), accountId, safe, "custom", path)
                repo.update { it.copy(folders = it.folders + folder) }
                say("Folder $safe made on the server")
                onDone(folder)
            } catch (e: Exception) {
                say("Folder not made: ${MailBridge.explain(e)}")
                onDone(null)
            } finally {
                // Busy is cleared whether the call succeeds or fails.
                setBusy(false)
            }
        }
    }

    /** Rename a folder: on the server too for IMAP folders that have a server path,
     *  otherwise only the name on this phone. */
    fun renameFolder(folderId: String, newName: String) {
        val folder = desk.folders.firstOrNull { it.id == folderId } ?: return
        val account = desk.accounts.firstOrNull { it.id == folder.accountId } ?: return
        val safe = newName.trim().replace("/", "-")
        // A blank or unchanged name does nothing and shows no message.
        if (safe.isEmpty() || safe == folder.name) return
        if (account.protocol == "imap" && !folder.remotePath.isBlank()) {
            viewModelScope.launch {
                setBusy(true)
                try {
                    // Push pending changes before the server path changes.
                    flushNow()
                    val old = folder.remotePath
                    val newPath = withContext(Dispatchers.IO) { MailBridge.renameFolder(account, old, safe) }
                    // Letters filed under the old server path on this account are moved to the new
                    // path, so they still point at the renamed folder.
                    repo.update { d ->
                        d.copy(
                            folders = d.folders.map { f ->
                                if (f.id == folderId) f.copy(name = safe, remotePath = newPath) else f
                            },
                            letters = d.letters.map { l ->
                                if (l.accountId == account.id && l.serverFolder == old) l.copy(serverFolder = newPath) else l
                            }
                        )
                    }
                    say("Renamed to $safe")
                } catch (e: Exception) {
                    say("Not renamed: ${MailBridge.explain(e)}")
                } finally {
                    setBusy(false)
                }
            }
        } else {
            // Letters are left alone here because no server path changes.
            repo.update { d ->
                d.copy(folders = d.folders.map { if (it.id == folderId) it.copy(name = safe) else it })
            }
        }
    }
}

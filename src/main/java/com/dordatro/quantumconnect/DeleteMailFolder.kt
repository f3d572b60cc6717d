/*
 * Deletes a mail folder through MailBridge, identified by its remote path.
 */
package com.dordatro.quantumconnect

suspend fun deleteMailFolder(model: DeskViewModel, account: Account, folder: MailFolder) {
    MailBridge.deleteFolder(model.context, account, folder.remotePath)
}

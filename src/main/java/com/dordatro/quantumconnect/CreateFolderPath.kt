/*
 * Asks MailBridge to create a folder under an optional parent path.
 */
package com.dordatro.quantumconnect

suspend fun createFolderPath(
    model: DeskViewModel,
    account: Account,
    clean: String,
    parentPath: String?,
): String = MailBridge.createFolder(model.context, account, clean, parentPath)

package com.dordatro.quantumconnect

// Renames a folder on the server. Returns the resulting path.
suspend fun renameFolderPath(
    model: DeskViewModel,
    account: Account,
    oldPath: String,
    clean: String,
): String = MailBridge.renameFolder(model.context, account, oldPath, clean)

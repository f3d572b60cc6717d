package com.dordatro.quantumconnect

// Asks the server for a letter again.
suspend fun refetchLetter(
    model: DeskViewModel,
    account: Account,
    letter: Letter,
): PulledLetter? = MailBridge.refetch(model.context, account, letter)

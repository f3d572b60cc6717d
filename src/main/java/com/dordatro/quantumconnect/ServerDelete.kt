package com.dordatro.quantumconnect

// One letter to hand to the server for deletion.
data class ServerDelete(val accountId: String, val messageId: String, val folder: String)

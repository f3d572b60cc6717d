package com.dordatro.quantumconnect

/** A mailbox discovered on a remote account. */
data class RemoteBox(val name: String, val path: String, val role: String)

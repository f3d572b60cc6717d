/*
 * Holds one mail account's configuration as an immutable value: identity and sender details,
 * incoming and outgoing server endpoints with their security and auth settings, credentials, and
 * per-account flags.
 */
package com.dordatro.quantumconnect

/**
 * As a data class it gets generated equals, hashCode and copy, so an update means building a new
 * instance with copy; every parameter after outgoingSecurity has a default and can be omitted.
 */
data class Account(
    val id: String,
    val name: String,
    val email: String,
    val fromName: String,
    val tone: String,
    val protocol: String,
    val providerId: String,
    val username: String,
    val password: String,
    val incomingHost: String,
    val incomingPort: Int,
    val incomingSecurity: String,
    val outgoingHost: String,
    val outgoingPort: Int,
    val outgoingSecurity: String,
    val leaveOnServer: Boolean = true,
    val signature: String = "",
    val allowBadCert: Boolean = false,
    val sample: Boolean = false,
    val lastSync: String = "",
    val lastError: String = "",
    // Auth mode per leg
    val incomingAuth: String = "password",
    val outgoingAuth: String = "password",
    // Credentials for the outgoing server
    val outgoingUsername: String = "",
    val outgoingPassword: String = "",
    // Certificate alias for client certificate auth
    val clientCertAlias: String = "",
    val incomingAuthVariant: String = "",
    val outgoingAuthVariant: String = "",
    val notify: Boolean = true,
    val push: Boolean = false,
    // OAuth details
    val oauthProvider: String = "",
    val oauthRefresh: String = "",
    val sendReadReceipts: Boolean = false,
    val enabled: Boolean = true
)

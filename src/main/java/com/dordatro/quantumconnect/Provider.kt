/*
 * Holds one mail provider's settings: host, port and security for incoming, POP and outgoing mail,
 * the address domains it matches, and whether a domain must be filled in.
 */
package com.dordatro.quantumconnect

data class Provider(
    val id: String,
    val label: String,
    val domains: List<String> = emptyList(),
    val incomingHost: String,
    val incomingPort: Int,
    val incomingSecurity: String,
    val popHost: String = "",
    val popPort: Int = 995,
    val popSecurity: String = "ssl",
    val outgoingHost: String,
    val outgoingPort: Int,
    val outgoingSecurity: String,
    val needsDomain: Boolean = false,
    val note: String,
)

/*
 * Immutable action record pairing a type string with an optional folder id.
 */
package com.dordatro.quantumconnect

data class RuleAction(
    val type: String,
    val folderId: String = ""
)

/*
 * Immutable condition of three strings, field, op and value, compared by value as a data class.
 */
package com.dordatro.quantumconnect

data class RuleCondition(
    val field: String,
    val op: String,
    val value: String
)

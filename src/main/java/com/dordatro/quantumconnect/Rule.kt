/*
 * Immutable rule: account id, match string, condition and action lists, enabled and stop flags.
 */
package com.dordatro.quantumconnect

data class Rule(
    val id: String,
    val name: String,
    val enabled: Boolean,
    val accountId: String,
    val match: String,
    val conditions: List<RuleCondition>,
    val actions: List<RuleAction>,
    val stop: Boolean
)

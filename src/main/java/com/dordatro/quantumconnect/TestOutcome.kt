package com.dordatro.quantumconnect

/** Result of a test run: a message plus the incoming and outgoing variants, if any. */
data class TestOutcome(
    val message: String,
    val incomingVariant: String?,
    val outgoingVariant: String?,
)

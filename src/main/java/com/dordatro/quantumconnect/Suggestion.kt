package com.dordatro.quantumconnect

/** A picker suggestion: a name and email, with an optional phone match. */
private data class Suggestion(
    val name: String,
    val email: String,
    val phone: PhoneMatch? = null,
)

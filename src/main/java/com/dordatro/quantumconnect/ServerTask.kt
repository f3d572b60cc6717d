package com.dordatro.quantumconnect

/**
 * One server-side change a letter needs. [letterId] is the local id of the
 * letter that produced it, or null when there is none; [messageId] is the
 * letter's `Message-ID`.
 */
data class ServerTask(
    val letterId: String?,
    val messageId: String,
    val folder: String,
    /** Sets the server's SEEN flag to exactly this (mark read / mark unread); null = leave. */
    val seen: Boolean? = null,
    /** Sets the server's FLAGGED flag to exactly this (star / unstar); null = leave. */
    val flagged: Boolean? = null,
    /** Moves the message there; null = leave. */
    val moveTo: String? = null,
    /** Removes the message from [folder]. */
    val delete: Boolean = false,
    /** Sets the server's ANSWERED flag. */
    val answered: Boolean = false,
    /** Sets the server's FORWARDED flag. */
    val forwarded: Boolean = false,
)

package com.dordatro.quantumconnect

/** A one-shot message for the user. [undo] marks a notice that offers Undo. */
data class Notice(val id: Long, val text: String, val undo: Boolean = false)

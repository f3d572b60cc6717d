package com.dordatro.quantumconnect

/** A calendar discovered on a remote account. */
data class RemoteCalendar(val id: String, val name: String, val color: Long = 0, val writable: Boolean = false, val shown: Boolean = true)

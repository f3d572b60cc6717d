/*
 * Pairs one phone contact's id and name with a single email address.
 */
package com.dordatro.quantumconnect

data class PhoneMatch(val contactId: Long, val name: String, val email: String)

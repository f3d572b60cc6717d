package com.dordatro.quantumconnect

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Add a phone-contacts match straight into the desk's People — their phone
 *  numbers come along. */
suspend fun addPhoneContactCoroutine(m: PhoneMatch, model: DeskViewModel) {
    val phones = withContext(Dispatchers.IO) { PhoneContacts.phones(model.context, m.contactId) }
    // A blank name falls back to the part of the email before '@'.
    val displayName = m.name.ifBlank { m.email.substringBefore('@') }
    var merged = false
    // Contacts match by email, ignoring case, and the first match wins.
    model.repo.update { d ->
        val existing = d.contacts.firstOrNull { c -> c.emails.any { it.equals(m.email, ignoreCase = true) } }
        if (existing != null) {
            // This is set inside the update and read afterwards to choose the message.
            merged = true
            d.copy(contacts = d.contacts.map { c ->
                if (c.id != existing.id) c else c.copy(
                    // Keep their numbers, add the phone's (dedupe by digits).
                    phones = (c.phones + phones).distinctBy { it.filter(Char::isDigit) })
            })
        } else {
            d.copy(contacts = d.contacts + Contact(
                id = newId(), name = displayName,
                emails = listOf(m.email), phones = phones))
        }
    }
    model.say(if (merged) "$displayName is already in People" else "$displayName added to People")
}

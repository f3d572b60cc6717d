package com.dordatro.quantumconnect

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.core.content.ContextCompat

fun extraPhoneSuggestions(
    phone: List<PhoneMatch>, knownEmails: Set<String>, alreadyTyped: String, limit: Int,
): List<PhoneMatch> = phone.filter {
    // knownEmails must hold lowercase entries, because only the candidate is lowercased; emails
    // already present in the typed text are skipped regardless of case.
    it.email.lowercase() !in knownEmails && !alreadyTyped.contains(it.email, ignoreCase = true)
}.take(limit)

// fillFromPhone: typed emails/phones merge WITHOUT duplicating,
// company/notes fill only when blank.
fun fillFromPhone(
    name: String, emails: String, phones: String, company: String, notes: String, person: PhonePerson,
): List<String> {
    fun merge(typed: String, more: List<String>, key: (String) -> String): String {
        // Typed entries stay if the phone contact has them too, or if they look like an email or a phone number.
        val cur = typed.split(',').map { it.trim() }.filter { it.isNotEmpty() }.filter { v ->
            more.any { key(it) == key(v) }
                || (v.contains('@') && '.' in v.substringAfter('@'))
                || v.count(Char::isDigit) >= 7
        }
        return (cur + more).distinctBy(key).joinToString(", ")
    }
    return listOf(
        person.name.ifBlank { name },
        merge(emails, person.emails) { it.lowercase() },
        merge(phones, person.phones) { it.filter(Char::isDigit) },
        company.ifBlank { person.company },
        notes.ifBlank { person.notes },
    )
}

/** The phone's own contacts, read only with the READ_CONTACTS permission. */
object PhoneContacts {
    fun allowed(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    /** The contact's phone numbers, each once (by its digits). */
    fun phones(context: Context, contactId: Long): List<String> {
        if (!allowed(context)) return emptyList()
        val out = mutableListOf<String>()
        context.contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.NUMBER),
            "${Phone.CONTACT_ID} = ?", arrayOf(contactId.toString()), null)?.use { c ->
            while (c.moveToNext()) c.getString(0)?.trim()?.takeIf { it.isNotEmpty() }?.let(out::add)
        }
        return out.distinctBy { it.filter(Char::isDigit) }
    }
}

/*
 * Searches the phone's contacts for a query and loads each match's emails, numbers, company, notes
 * and name. search gathers contact ids from name, email and, for digit-heavy queries, phone
 * lookups, then passes the first few to details, which reads one contact's data rows.
 */
package com.dordatro.quantumconnect

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract

object PhonePeople {

    fun search(context: Context, query: String, limit: Int = 6): List<PhonePerson> {
        val q = query.trim()
        // Trimmed queries under two characters, or no READ_CONTACTS permission, return an empty
        // list.
        if (q.length < 2 || !PhoneContacts.allowed(context)) return emptyList()
        // Keyed by contact id in first-seen order, so a contact matched by several lookups appears
        // once.
        val ids = LinkedHashMap<Long, String>()
        fun collect(uri: Uri, idCol: String) {
            try {
                context.contentResolver.query(uri, arrayOf(idCol, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY),
                    null, null, null)?.use { c ->
                    while (c.moveToNext() && ids.size < limit * 3)
                        // The first name recorded for an id is kept.
                        ids.getOrPut(c.getLong(0)) { c.getString(1)?.trim().orEmpty() }
                }
            } catch (e: Exception) {
                // A failing lookup just adds no ids.
            }
        }
        collect(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(q)),
            ContactsContract.Contacts._ID)
        collect(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
            Uri.encode(q)), ContactsContract.CommonDataKinds.Email.CONTACT_ID)
        // The phone lookup runs only when the query holds at least three digits.
        if (q.count(Char::isDigit) >= 3)
            collect(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                Uri.encode(q)), ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
        // Only the first limit ids are loaded, and null details are dropped, so fewer people may
        // return.
        return ids.entries.take(limit).mapNotNull { details(context, it.key, it.value) }
    }

    fun details(context: Context, contactId: Long, name: String = ""): PhonePerson? {
        if (!PhoneContacts.allowed(context)) return null
        val emails = mutableListOf<String>()
        val phones = mutableListOf<String>()
        var company = ""; var notes = ""; var structuredName = ""
        try {
            context.contentResolver.query(ContactsContract.Data.CONTENT_URI, arrayOf(
                ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1),
                "${ContactsContract.Data.CONTACT_ID} = ?", arrayOf(contactId.toString()), null)
                ?.use { c ->
                    while (c.moveToNext()) {
                        // Blank values are skipped, so they never claim the company, notes or name
                        // slot.
                        val v = c.getString(1)?.trim().orEmpty(); if (v.isEmpty()) continue
                        // For company, notes and structured name the first row in cursor order
                        // wins.
                        when (c.getString(0)) {
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE ->
                                v.takeIf { '@' in it }?.let(emails::add)
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE ->
                                phones.add(v)
                            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE ->
                                if (company.isEmpty()) company = v
                            ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE ->
                                if (notes.isEmpty()) notes = v
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE ->
                                if (structuredName.isEmpty()) structuredName = v
                        }
                    }
                }
        } catch (e: Exception) {
            return null
        }
        // A blank passed name falls back to the structured name; phones dedupe by digits, so
        // "555-0100" and "5550100" keep the first.
        return PhonePerson(contactId, name.ifBlank { structuredName },
            emails.distinctBy(String::lowercase), phones.distinctBy { it.filter(Char::isDigit) },
            company, notes)
    }
}

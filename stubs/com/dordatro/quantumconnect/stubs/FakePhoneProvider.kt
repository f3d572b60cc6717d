/*
 * Stand-in for the phone's calendar (com.android.calendar) and contacts (com.android.contacts)
 * providers: an in-memory SQLite database answering the CalendarContract and ContactsContract
 * queries, inserts, updates and deletes that PhoneCalendar, PhoneContacts and PhonePeople make.
 * Register one per authority with Robolectric.setupContentProvider.
 */
package com.dordatro.quantumconnect.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/**
 * Serves calendar and contacts provider calls from one in-memory SQLite database, mapping each
 * URI's first path segment to a table or a derived view.
 */
class FakePhoneProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER)")
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, eventLocation TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER, eventTimezone TEXT, hasAlarm INTEGER, rrule TEXT)")
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)")
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, mimetype TEXT, data1 TEXT)")
        return true
    }

    /** The table a path names; the phone number and email lists are views of the data table. */
    private fun source(uri: Uri): Pair<String, String?> {
        val p = uri.pathSegments
        return when {
            // Each event gives exactly one instance row at its own dtstart and dtend, unlike the
            // calendar provider, which expands rrule recurrences into one row per occurrence in
            // the window.
            p[0] == "instances" -> "(SELECT _id AS event_id, dtstart AS begin, dtend AS end, title, eventLocation, description, allDay, calendar_id, rrule FROM events WHERE dtend > ${p[2].toLong()} AND dtstart < ${p[3].toLong()})" to null
            p[0] == "contacts" && p.getOrNull(1) == "filter" -> "(SELECT DISTINCT contact_id AS _id, display_name FROM data)" to "display_name LIKE '%' || ? || '%'"
            p[0] == "data" && p.getOrNull(1) == "emails" -> "(SELECT contact_id, display_name, data1 FROM data WHERE mimetype = 'vnd.android.cursor.item/email_v2')" to
                if (p.getOrNull(2) == "filter") "data1 LIKE '%' || ? || '%'" else null
            p[0] == "data" && p.getOrNull(1) == "phones" -> "(SELECT contact_id, display_name, data1 FROM data WHERE mimetype = 'vnd.android.cursor.item/phone_v2')" to
                if (p.getOrNull(2) == "filter") "replace(replace(data1, '-', ''), ' ', '') LIKE '%' || ? || '%'" else null
            else -> p[0] to null
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (from, filter) = source(uri)
        val where = listOfNotNull(filter, selection?.let { "($it)" }).joinToString(" AND ")
        val args = (if (filter != null) listOf(uri.lastPathSegment!!.filter { it.isLetterOrDigit() || it in "@._" }) else emptyList()) + selectionArgs.orEmpty()
        val sql = "SELECT ${projection?.joinToString() ?: "*"} FROM $from" + (if (where.isEmpty()) "" else " WHERE $where") +
            (sortOrder?.let { " ORDER BY $it" } ?: "")
        return db.rawQuery(sql, args.toTypedArray())
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow(uri.pathSegments[0], null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        db.update(uri.pathSegments[0], values, byId(uri, selection), byIdArgs(uri, selectionArgs))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        db.delete(uri.pathSegments[0], byId(uri, selection), byIdArgs(uri, selectionArgs))

    private fun byId(uri: Uri, selection: String?) = if (uri.pathSegments.size > 1) "_id = ?" else selection
    private fun byIdArgs(uri: Uri, args: Array<out String>?) = if (uri.pathSegments.size > 1) arrayOf(uri.lastPathSegment!!) else args

    /**
     * Always null here, unlike the real providers, which report a MIME type for the URIs they
     * know.
     */
    override fun getType(uri: Uri): String? = null
}

/*
 * Builds the bundled sample desk and moves a whole Desk to and from one JSON document. Writing
 * puts the accounts, folders, rules, contacts, events, calendar sources and settings into one
 * in-memory JSONObject, then streams the letters array first and splices that object's text in
 * after it. Reading walks the stream with a lenient JsonReader. Each letter becomes a Letter as
 * soon as it arrives and passes through a caller hook, while every other field is gathered into a
 * JSONObject for deskFromBody and the per-type toX readers. Secrets pass through a SecretCodec on
 * both paths, and missing fields fall back to per-field defaults.
 */
package com.dordatro.quantumconnect

import android.util.JsonReader
import android.util.JsonToken
import org.json.JSONArray
import org.json.JSONObject
import java.io.Reader
import java.io.StringReader
import java.io.StringWriter
import java.io.Writer

/** The bundled sample desk: two accounts with their folders, letters, rules,
 *  contacts and events. */
fun sampleDesk(): Desk {
    // Account ids also prefix the folder ids used below, written as account id, colon, name. The
    // letters' folderId values and the first rule's move target are built the same way, so
    // changing an id here means changing all of them together.
    val a1 = "acct-north"
    val a2 = "acct-parish"
    // Both accounts are marked sample, use protocol local and have blank host fields. Their ports
    // and security values are the same ones toAccount falls back to when those keys are missing.
    return Desk(
        accounts = listOf(
            Account(a1, "North Desk", "home@northdesk.example", "North Desk",
                "brass", sample = true,
                signature = "— North Desk",
                protocol = "local",
                providerId = "custom", username = "home@northdesk.example",
                password = "",
                incomingHost = "", incomingPort = 993, incomingSecurity = "ssl",
                outgoingHost = "", outgoingPort = 587, outgoingSecurity = "starttls"),
            Account(a2, "Parish Desk", "office@parishdesk.example", "Parish Desk",
                "spruce", sample = true,
                signature = "— Parish Desk",
                protocol = "local",
                providerId = "custom", username = "office@parishdesk.example",
                password = "",
                incomingHost = "", incomingPort = 993, incomingSecurity = "ssl",
                outgoingHost = "", outgoingPort = 587, outgoingSecurity = "starttls")
        ),
        folders = buildList {
            // Only the first account gets the extra custom Reading folder. Its id is the folder
            // msg-old sits in and the folder rule-notes moves matching letters to, so these three
            // must stay in step.
            addAll(systemFolders(a1)); add(MailFolder("$a1:reading", a1, "Reading", "custom"))
            addAll(systemFolders(a2))
        },
        letters = listOf(
            Letter("msg-welcome", a1, "$a1:inbox",
                from = Address("Host desk", "hostmaster@northdesk.example"),
                to = listOf(Address("North Desk", "home@northdesk.example")),
                subject = "Your mailbox is ready",
                text = "IMAP keeps mail on the server. POP only downloads the " +
                    "inbox. This app leaves POP mail on the server and never " +
                    "deletes it unless you later choose to.\n\n" +
                    "DreamHost uses imap.dreamhost.com on 993 and smtp.dreamhost.com on 587. " +
                    "A usa.net or USAddress address often forwards; if it is a real mailbox, start with imap.usa.net.",
                date = "2026-10-11T15:04:00.000Z", starred = true),
            Letter("msg-notes", a1, "$a1:inbox",
                from = Address("Mara Ellison", "mara@fieldnotes.example"),
                to = listOf(Address("North Desk", "home@northdesk.example")),
                subject = "October field notes",
                text = "Frost is likely after the 20th. This letter is still in " +
                    "the inbox on purpose. The rule File field notes sends " +
                    "anything from fieldnotes.example into Reading.",
                date = "2026-10-12T14:20:00.000Z", unread = true),
            Letter("msg-old", a1, "$a1:reading",
                from = Address("Mara Ellison", "mara@fieldnotes.example"),
                subject = "September field notes",
                text = "Already filed in Reading.",
                date = "2026-09-28T16:00:00.000Z"),
            Letter("msg-invoice", a1, "$a1:inbox",
                from = Address("Cedar Utility", "billing@cedarutility.example"),
                to = listOf(Address("North Desk", "home@northdesk.example")),
                subject = "Invoice for October",
                text = "Amount due: 86.40. The rule Mark invoices stars and " +
                    "flags a letter whose subject contains Invoice.",
                date = "2026-10-10T18:12:00.000Z", unread = true,
                attachments = listOf(
                    AttachmentMeta("october-statement.pdf", 84221, "application/pdf"))),
            Letter("msg-junk", a1, "$a1:junk",
                from = Address("Prize desk", "claim@free-cabin.example"),
                subject = "You have won a lake cabin",
                text = "This is junk, filed so the Junk folder is not a mystery.",
                date = "2026-10-09T11:02:00.000Z"),
            Letter("msg-sent", a1, "$a1:sent",
                from = Address("North Desk", "home@northdesk.example"),
                to = listOf(Address("Jon Hale", "jon@hallkeys.example")),
                subject = "Re: keys for the hall",
                text = "I'll leave the hall key under the usual brick.",
                date = "2026-10-08T22:40:00.000Z"),
            Letter("msg-draft", a1, "$a1:drafts",
                from = Address("North Desk", "home@northdesk.example"),
                to = listOf(Address("Parish list", "list@parishdesk.example")),
                subject = "Note to the parish list",
                text = "Friends — Thursday's questions are ready.",
                date = "2026-10-12T13:05:00.000Z"),
            Letter("msg-html", a1, "$a1:inbox",
                from = Address("Quantum Connect", "hello@mailapp.example"),
                to = listOf(Address("North Desk", "home@northdesk.example")),
                subject = "HTML letters look the way they were sent",
                text = "This letter is HTML. Images from the internet stay hidden " +
                    "until you tap Download images.",
                format = "html",
                html = "<div style=\"font-family:Georgia,serif;max-width:560px\">\n" +
                    "<h2 style=\"color:#2F6B4F;margin:0 0 8px\">Welcome to formatted mail</h2>\n" +
                    "<p>This letter arrived as <b>HTML</b>. Quantum Connect shows it with its " +
                    "<i>fonts</i>, <span style=\"color:#B3261E\">colors</span>, lists and tables.</p>\n" +
                    "<ul><li>Links open in your browser.</li><li>No scripts ever run.</li>" +
                    "<li>Internet pictures wait until you ask for them.</li></ul>\n" +
                    "<table style=\"border-collapse:collapse;margin:8px 0\"><tr>" +
                    "<td style=\"border:1px solid #C9B98F;padding:6px 10px;background:#F7EBD0\"><b>Plain text</b></td>" +
                    "<td style=\"border:1px solid #C9B98F;padding:6px 10px\">shown as written</td></tr>\n" +
                    "<tr><td style=\"border:1px solid #C9B98F;padding:6px 10px;background:#F7EBD0\"><b>Rich text</b></td>" +
                    "<td style=\"border:1px solid #C9B98F;padding:6px 10px\">bold, italics, alignment</td></tr>\n" +
                    "<tr><td style=\"border:1px solid #C9B98F;padding:6px 10px;background:#F7EBD0\"><b>HTML</b></td>" +
                    "<td style=\"border:1px solid #C9B98F;padding:6px 10px\">everything a web page can show</td></tr></table>\n" +
                    "<p><img src=\"https://www.mailapp.example/favicon.ico\" alt=\"[remote picture]\" width=\"32\" height=\"32\"> " +
                    "The picture beside this line comes from the internet, so it is hidden until you tap " +
                    "<b>Download images</b>.</p>\n</div>",
                date = "2026-10-12T16:45:00.000Z", unread = true),
            Letter("msg-rich", a2, "$a2:inbox",
                from = Address("Helen Cho", "helen@parishdesk.example"),
                to = listOf(Address("Parish Desk", "office@parishdesk.example")),
                subject = "Rich text: hall schedule",
                text = "Hall schedule. Wednesday choir, Thursday study, Sunday potluck.",
                format = "rich",
                html = enrichedToHtml(
                    "<bold>Hall schedule</bold>\n\n" +
                    "<italic>Wednesday</italic>: choir at 6:30\n\n" +
                    "<italic>Thursday</italic>: study\n\n" +
                    "<color><param>red</param>Sunday</color>: potluck. " +
                    "<underline>Bring the cider.</underline>"),
                date = "2026-10-11T18:10:00.000Z"),
            Letter("msg-choir", a2, "$a2:inbox",
                from = Address("Helen Cho", "helen@parishdesk.example"),
                to = listOf(Address("Parish Desk", "office@parishdesk.example")),
                subject = "Choir practice moved to the hall",
                text = "Practice is Wednesday at 6:30 in the hall, not the loft. " +
                    "The color bar keeps the account obvious in the combined inbox.",
                date = "2026-10-12T17:30:00.000Z", unread = true),
            Letter("msg-potluck", a2, "$a2:inbox",
                from = Address("Helen Cho", "helen@parishdesk.example"),
                to = listOf(Address("Parish Desk", "office@parishdesk.example")),
                cc = listOf(Address("Jon Hale", "jon@hallkeys.example")),
                subject = "Potluck — bring the cider",
                text = "Sunday after the service.",
                date = "2026-10-07T19:15:00.000Z", starred = true)
        ),
        rules = listOf(
            Rule("rule-notes", "File field notes", enabled = true,
                accountId = a1, match = "all",
                conditions = listOf(
                    RuleCondition("from", "contains", "fieldnotes.example")),
                actions = listOf(
                    RuleAction("move", "$a1:reading"),
                    RuleAction("read")),
                stop = true),
            Rule("rule-invoice", "Mark invoices", enabled = true,
                accountId = "any", match = "all",
                conditions = listOf(
                    RuleCondition("subject", "contains", "Invoice")),
                actions = listOf(
                    RuleAction("star"), RuleAction("flag")),
                stop = false)
        ),
        contacts = listOf(
            Contact("ct-mara", "Mara Ellison", listOf("mara@fieldnotes.example"),
                group = "Home", company = "Field Notes",
                notes = "Garden letters."),
            Contact("ct-helen", "Helen Cho", listOf("helen@parishdesk.example"),
                phones = listOf("208-555-0148"), group = "Parish",
                company = "Parish Desk", notes = "Choir and Sunday meals."),
            Contact("ct-jon", "Jon Hale", listOf("jon@hallkeys.example"),
                phones = listOf("208-555-0190"), group = "Parish",
                notes = "Has the hall key."),
            Contact("ct-cedar", "Cedar Utility", listOf("billing@cedarutility.example"),
                group = "Services", company = "Cedar Utility")
        ),
        events = listOf(
            CalEvent("ev-council", "Parish council", "2026-10-12", "19:00", "20:00",
                place = "Hall"),
            CalEvent("ev-choir", "Choir practice", "2026-10-14", "18:30", "19:30",
                place = "Hall"),
            CalEvent("ev-potluck", "Potluck", "2026-10-18", "12:30", "14:00",
                place = "Parish hall", notes = "Bring the cider."),
            CalEvent("ev-beds", "Cover the beds", "2026-10-25", allDay = true,
                place = "Yard")
        )
    )
}

// ---------- JSON ----------

/** Write the desk as one JSON document, onto [out]. Letters are written to
 *  the stream one at a time; everything else is a single small object, and
 *  those are spliced into it textually so the size of the mailbox never has
 *  to fit in one string. */
fun Desk.writeJson(out: Writer,
              codec: SecretCodec = PlainSecrets, indent: Int = 2,
              full: (Letter) -> Letter = { it }) {
    // desk captures this because inside the apply block below the receiver is the JSONObject, and
    // the Desk's fields still have to be reachable.
    val desk = this
    // Everything except letters goes into this one object, built whole in memory. Only its text is
    // used later, spliced in after the streamed letters.
    val doc = JSONObject().apply {
        put("app", "Quantum Connect")
        put("version", 1)
        // Account secrets are sealed here, and calendar source secrets are sealed below. readDesk
        // must be given a codec whose open undoes this seal, or the secrets will not read back.
        put("accounts", JSONArray(desk.accounts.map { it.toJson(codec) }))
        put("folders", JSONArray(desk.folders.map { it.toJson() }))
        put("rules", JSONArray(desk.rules.map { it.toJson() }))
        put("contacts", JSONArray(desk.contacts.map { it.toJson() }))
        put("events", JSONArray(desk.events.map { it.toJson() }))
        put("welcomeHidden", desk.welcomeHidden)
        put("trustedSenders", JSONArray(desk.trustedSenders))
        put("composeFormat", desk.composeFormat)
        // Each pending server delete becomes a small object holding accountId, messageId and
        // folder. deskFromBody reads back the same three keys.
        put("serverDeletes", JSONArray(desk.serverDeletes.map {
            JSONObject().put("accountId", it.accountId)
                .put("messageId", it.messageId).put("folder", it.folder)
        }))
        put("tombstones", JSONArray(desk.tombstones))
        put("checkEvery", desk.checkEvery)
        // notify is also written on each account. On reading, a false here overrides every
        // account's own value; see deskFromBody.
        put("notify", desk.notify)
        put("undoSendSeconds", desk.undoSendSeconds)
        put("theme", desk.theme)
        put("swipeActions", desk.swipeActions)
        put("phoneContacts", desk.phoneContacts)
        put("peopleSearchContacts", desk.peopleSearchContacts)
        put("sendLater", desk.sendLater)
        put("calendarSources", JSONArray(desk.calendarSources.map { it.toJson(codec) }))
        put("calendarSyncEvery", desk.calendarSyncEvery)
        put("eventReminders", desk.eventReminders)
        put("defaultReminder", desk.defaultReminder)
        put("remindPhoneEvents", desk.remindPhoneEvents)
        put("weekStart", desk.weekStart)
        put("timeFormat", desk.timeFormat)
        // Written as is. On reading, deskFromBody replaces any value that is not a key of
        // PAPER_COLORS with white.
        put("letterPaper", desk.letterPaper)
        put("calendarPastDays", desk.calendarPastDays)
        put("newEventCalendar", desk.newEventCalendar)
    }
    // With indent above zero, toString(indent) pretty-prints the object; otherwise the compact
    // form is used. The letters below follow the same choice.
    val head = if (indent > 0) doc.toString(indent) else doc.toString()
    // Trimming makes the opening brace the first character, so substring(1) below removes exactly
    // that brace and nothing else.
    val body = head.trim()
    // Letters go first, right after the opening brace; the rest of the object follows.
    out.write("{")
    if (indent > 0) out.write("\n")
    // Key order in a JSON object carries no meaning, so putting letters first still yields a valid
    // document. readFields picks up the array wherever it sits.
    out.write("\"letters\":[")
    // Each letter is turned into JSON and written straight to out, so only one letter's JSON is
    // held at a time. A comma goes before every letter except the first.
    desk.letters.forEachIndexed { i, l ->
        if (i > 0) out.write(",")
        if (indent > 0) out.write("\n")
        // full may hand back a fuller version of the letter just for writing; desk.letters itself
        // is not changed. The test below is by identity (!==). Any new instance, even one equal to
        // l, is therefore written with bodyKept false, while returning l itself keeps its stored
        // flag.
        val record = full(l)
        // A letter that full() filled in is written with bodyKept cleared.
        val letterJson = (if (record !== l) record.copy(bodyKept = false) else record)
            .toJson()
        // Each letter is pretty-printed on its own, so its nesting is not indented to match the
        // outer document, but the result is still valid JSON.
        out.write(if (indent > 0) letterJson.toString(indent) else letterJson.toString())
    }
    // The comma is always needed because the spliced body always holds at least the app and
    // version keys. With indent 2 the output reads {, a newline, "letters":[ ... ], and then the
    // object text without its first brace: a newline, "app": ..., and the closing }.
    out.write("],")
    out.write(body.substring(1)) // rest of the object, after its opening brace
    // flush pushes any buffered text through but does not close out; closing is left to the
    // caller.
    out.flush()
}

/** As a string, for callers that genuinely have one to hand. */
fun Desk.toJson(codec: SecretCodec = PlainSecrets, indent: Int = 2): String {
    // Holds the whole document in memory, letters included, so writeJson on a stream keeps less in
    // memory for a large mailbox. No full hook is passed, so letters are written exactly as
    // stored.
    val sw = StringWriter(); writeJson(sw, codec, indent); return sw.toString()
}

/**
 * Parses a complete JSON string by wrapping it in a StringReader. Letters are kept as read, since
 * no onLetter hook is given.
 */
fun deskFromJson(text: String, codec: SecretCodec = PlainSecrets): Desk =
    readDesk(StringReader(text), codec)

/** Read a desk straight off the stream. Each letter is parsed and handed to
 *  [onLetter] as soon as it is read; the letter it returns is the one kept. */
fun readDesk(input: Reader, codec: SecretCodec = PlainSecrets,
             onLetter: (Letter) -> Letter = { it }): Desk {
    // android.util.JsonReader pulls one token at a time, which is what lets letters be converted
    // while the rest of the stream is still unread.
    val reader = JsonReader(input)
    // Lenient mode accepts input that strict JSON rejects, such as unquoted names and strings,
    // single quotes and comments.
    reader.isLenient = true
    // readFields fills this list in document order, and it also gets the letters found inside a
    // nested desk object.
    val letters = ArrayList<Letter>()
    val meta = readFields(reader, letters, onLetter)
    // The settings may sit at the top level or under "desk"; accept either.
    val d = meta.optJSONObject("desk") ?: meta
    // When a desk object exists, the top-level settings are ignored entirely rather than merged
    // with it. Letters found at both levels are still kept.
    return deskFromBody(d, codec, letters)
}

/**
 * Reads one JSON object from the reader's current position, which must be an object start or
 * beginObject throws. Letter arrays are consumed into letters through onLetter instead of being
 * stored. A nested desk object is read by this same function, so its letters land in the same
 * list. Every other field is stored whole in the returned JSONObject.
 */
private fun readFields(reader: JsonReader,
                       letters: MutableList<Letter>,
                       onLetter: (Letter) -> Letter): JSONObject {
    val meta = JSONObject()
    reader.beginObject()
    while (reader.hasNext()) {
        val name = reader.nextName()
        // Both letters and messages are accepted as the array name. Because of the peek check, a
        // value that is not an array, such as null, falls through to the generic branch instead.
        if ((name == "letters" || name == "messages") &&
            reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray()
            while (reader.hasNext()) {
                // Each element is first read into a JSONObject and then mapped by toLetter.
                // Elements that are not objects, such as numbers or strings, are read and skipped.
                val item = readJsonValue(reader)
                // The list keeps whatever onLetter returns, so the hook can trim or replace a
                // letter before it is stored.
                if (item is JSONObject) letters.add(onLetter(item.toLetter()))
            }
            reader.endArray()
        } else if (name == "desk" &&
            reader.peek() == JsonToken.BEGIN_OBJECT) {
            // This recursion works at any depth. readDesk, however, looks only one level down, at
            // the top-level desk key, for settings.
            meta.put(name, readFields(reader, letters, onLetter))
        } else {
            // A dropped key is simply absent, so the opt readers in deskFromBody later apply their
            // defaults to it.
            readJsonValue(reader)?.let { meta.put(name, it) } // nulls are dropped
        }
    }
    reader.endObject()
    return meta
}

/** One value of any shape. A number comes back as a Long if it is one, else
 *  as a Double, else as its text. */
private fun readJsonValue(reader: JsonReader): Any? {
    // Recursive descent over one value of any nesting. Nested objects and arrays are rebuilt as
    // JSONObject and JSONArray so that the opt readers can use them.
    return when (reader.peek()) {
        JsonToken.BEGIN_OBJECT -> {
            val o = JSONObject()
            reader.beginObject()
            while (reader.hasNext()) {
                val k = reader.nextName()
                // A null member is left out, so a key such as "id": null later reads as missing
                // and gets a default, for example a fresh newId().
                readJsonValue(reader)?.let { o.put(k, it) }
            }
            reader.endObject()
            o
        }
        JsonToken.BEGIN_ARRAY -> {
            val a = ArrayList<Any>()
            reader.beginArray()
            // Nulls inside arrays are dropped too, which shifts the later items: [1, null, 2]
            // comes back as [1, 2].
            while (reader.hasNext()) readJsonValue(reader)?.let { a.add(it) }
            reader.endArray()
            JSONArray(a)
        }
        JsonToken.STRING -> reader.nextString()
        JsonToken.NUMBER -> {
            // On a number token, nextString returns its literal text, so the type is decided here.
            // "993" becomes the Long 993 and "1.5" becomes the Double 1.5. "1e3" fails as a Long
            // and becomes the Double 1000.0. Text that parses as neither is kept as the string.
            val s = reader.nextString()
            s.toLongOrNull() ?: s.toDoubleOrNull() ?: s
        }
        JsonToken.BOOLEAN -> reader.nextBoolean()
        // JSON null yields Kotlin null, and every caller drops it.
        JsonToken.NULL -> { reader.nextNull(); null }
        else -> { reader.skipValue(); null }
    }
}

/**
 * Maps the gathered settings into a Desk. A missing array reads as an empty list and a missing
 * scalar takes its default, so a document holding only letters still yields a Desk. Some values
 * are normalized: any timeFormat other than "24" reads as "12", so "24h" becomes "12".
 * welcomeHidden defaults to true, checkEvery to 15, undoSendSeconds to 5, calendarSyncEvery to 60,
 * defaultReminder to 10 and calendarPastDays to 31.
 */
private fun deskFromBody(o: JSONObject, codec: SecretCodec,
                         letters: List<Letter>): Desk = Desk(
    accounts = o.optJSONArray("accounts").mapObjects { it.toAccount(codec) }.let { list ->
        // A desk-wide notify=false turns notifications off on every account.
        if (!o.optBoolean("notify", true)) list.map { it.copy(notify = false) } else list
    },
    folders = o.optJSONArray("folders").mapObjects { it.toFolder() },
    letters = letters,
    rules = o.optJSONArray("rules").mapObjects { it.toRule() },
    contacts = o.optJSONArray("contacts").mapObjects { it.toContact() },
    events = o.optJSONArray("events").mapObjects { it.toEvent() },
    welcomeHidden = o.optBoolean("welcomeHidden", true),
    trustedSenders = o.optJSONArray("trustedSenders").mapStrings(),
    composeFormat = o.optString("composeFormat", "html"),
    serverDeletes = o.optJSONArray("serverDeletes").mapObjects {
        // Each entry is rebuilt from the three keys writeJson stored. A key missing from an entry
        // leaves that field empty but does not drop the entry.
        ServerDelete(it.optString("accountId"), it.optString("messageId"),
            it.optString("folder"))
    },
    tombstones = o.optJSONArray("tombstones").mapStrings(),
    checkEvery = o.optInt("checkEvery", 15),
    notify = o.optBoolean("notify", true),
    undoSendSeconds = o.optInt("undoSendSeconds", 5),
    theme = o.optString("theme", "system"),
    swipeActions = o.optBoolean("swipeActions", true),
    phoneContacts = o.optString("phoneContacts", "ask"),
    peopleSearchContacts = o.optBoolean("peopleSearchContacts", false),
    sendLater = o.optString("sendLater", "icon"),
    calendarSources = o.optJSONArray("calendarSources")
        .mapObjects { it.toCalendarSource(codec) },
    calendarSyncEvery = o.optInt("calendarSyncEvery", 60),
    eventReminders = o.optBoolean("eventReminders", true),
    defaultReminder = o.optInt("defaultReminder", 10),
    remindPhoneEvents = o.optBoolean("remindPhoneEvents", false),
    weekStart = o.optString("weekStart", "sunday"),
    timeFormat = if (o.optString("timeFormat", "12") == "24") "24" else "12",
    letterPaper = o.optString("letterPaper", "white")
        .let { if (PAPER_COLORS.containsKey(it)) it else "white" },
    calendarPastDays = o.optInt("calendarPastDays", 31),
    newEventCalendar = o.optString("newEventCalendar"))

/**
 * A null array, which optJSONArray returns for a missing or non-array key, yields an empty list.
 * Elements are fetched with getJSONObject, which throws JSONException for any element that is not
 * an object, so one such element stops the whole read. This differs from letters, which readFields
 * skips instead.
 */
private fun <T> JSONArray?.mapObjects(f: (JSONObject) -> T): List<T> =
    if (this == null) emptyList() else (0 until length()).map { f(getJSONObject(it)) }

/**
 * Three secrets go through codec.seal: password, outgoingPassword and oauthRefresh. Every other
 * field is stored as its plain value. toAccount reads the same keys, so a field added to Account
 * needs a line in both functions.
 */
private fun Account.toJson(codec: SecretCodec) = JSONObject()
    .put("id", id).put("name", name).put("email", email)
    .put("fromName", fromName).put("tone", tone)
    .put("protocol", protocol).put("providerId", providerId)
    .put("username", username).put("password", codec.seal(password))
    .put("incomingHost", incomingHost).put("incomingPort", incomingPort)
    .put("incomingSecurity", incomingSecurity)
    .put("outgoingHost", outgoingHost).put("outgoingPort", outgoingPort)
    .put("outgoingSecurity", outgoingSecurity)
    .put("leaveOnServer", leaveOnServer).put("signature", signature)
    .put("allowBadCert", allowBadCert).put("sample", sample)
    .put("lastSync", lastSync).put("lastError", lastError)
    .put("incomingAuth", incomingAuth).put("outgoingAuth", outgoingAuth)
    .put("outgoingUsername", outgoingUsername)
    .put("outgoingPassword", codec.seal(outgoingPassword))
    .put("clientCertAlias", clientCertAlias)
    .put("incomingAuthVariant", incomingAuthVariant)
    .put("outgoingAuthVariant", outgoingAuthVariant)
    .put("notify", notify).put("push", push)
    .put("oauthProvider", oauthProvider)
    .put("oauthRefresh", codec.seal(oauthRefresh))
    .put("sendReadReceipts", sendReadReceipts)
    .put("enabled", enabled)

/**
 * Mirrors toFolder below, so their key lists have to be kept in step.
 */
private fun MailFolder.toJson() = JSONObject()
    .put("id", id).put("accountId", accountId).put("name", name)
    .put("role", role).put("remotePath", remotePath).put("favored", favored)

/**
 * Called for each letter by writeJson, and its keys must match what toLetter reads. Addresses
 * become small objects with name and email. serverSeen and serverFlagged are always written, so
 * reading a document written here never falls back to the values toLetter would otherwise derive.
 */
private fun Letter.toJson() = JSONObject()
    .put("id", id).put("accountId", accountId).put("folderId", folderId)
    .put("from", JSONObject().put("name", from.name).put("email", from.email))
    .put("to", JSONArray(to.map { JSONObject().put("name", it.name).put("email", it.email) }))
    .put("cc", JSONArray(cc.map { JSONObject().put("name", it.name).put("email", it.email) }))
    .put("subject", subject).put("text", text)
    .put("date", date).put("unread", unread).put("starred", starred)
    .put("flagged", flagged)
    .put("attachments", JSONArray(attachments.map {
        JSONObject().put("name", it.name).put("size", it.size)
            .put("type", it.type).put("part", it.part).put("localPath", it.localPath)
            .put("fromLetter", it.fromLetter)
    }))
    .put("remoteUid", remoteUid)
    .put("format", format)
    .put("html", html)
    .put("bodyKept", bodyKept)
    .put("sendAt", sendAt)
    .put("sendError", sendError)
    .put("sendSourceId", sendSourceId)
    .put("sendSourceKind", sendSourceKind)
    .put("bcc", JSONArray(bcc.map { JSONObject().put("name", it.name).put("email", it.email) }))
    .put("messageId", messageId)
    .put("serverFolder", serverFolder)
    .put("receiptTo", receiptTo)
    .put("receiptDone", receiptDone)
    .put("answered", answered)
    .put("forwarded", forwarded)
    .put("answeredAt", answeredAt)
    .put("forwardedAt", forwardedAt)
    .put("serverAnswered", serverAnswered)
    .put("serverForwarded", serverForwarded)
    .put("serverSeen", serverSeen)
    .put("serverFlagged", serverFlagged)

/**
 * Conditions and actions become arrays of small objects. toRule reads a missing stop as true, so
 * an explicit false, as in rule-invoice, is kept only because it is written here.
 */
private fun Rule.toJson() = JSONObject()
    .put("id", id).put("name", name).put("enabled", enabled)
    .put("accountId", accountId).put("match", match).put("stop", stop)
    .put("conditions", JSONArray(conditions.map {
        JSONObject().put("field", it.field).put("op", it.op).put("value", it.value)
    }))
    .put("actions", JSONArray(actions.map {
        JSONObject().put("type", it.type).put("folderId", it.folderId)
    }))

/**
 * emails and phones are plain string arrays, and toContact reads them back with mapStrings.
 */
private fun Contact.toJson() = JSONObject()
    .put("id", id).put("name", name)
    .put("emails", JSONArray(emails))
    .put("phones", JSONArray(phones))
    .put("company", company).put("notes", notes).put("group", group)

/**
 * Round-trips with toEvent. When reminder and color are missing, toEvent falls back to -1 and 0.
 */
private fun CalEvent.toJson() = JSONObject()
    .put("id", id).put("title", title).put("date", date)
    .put("start", start).put("end", end).put("allDay", allDay)
    .put("place", place).put("notes", notes).put("endDate", endDate)
    .put("sourceId", sourceId).put("calendarId", calendarId)
    .put("remoteId", remoteId).put("etag", etag).put("uid", uid)
    .put("repeats", repeats).put("readOnly", readOnly)
    .put("reminder", reminder).put("pending", pending).put("color", color)

/**
 * Written only inside a calendar source's calendars array, never at the top level of the document.
 */
private fun RemoteCalendar.toJson() = JSONObject()
    .put("id", id).put("name", name).put("color", color)
    .put("writable", writable).put("shown", shown)

/**
 * A calendar missing these keys reads as shown, not writable, and with color 0.
 */
private fun JSONObject.toRemoteCalendar() = RemoteCalendar(
    id = optString("id"), name = optString("name"),
    color = optLong("color", 0L), writable = optBoolean("writable", false),
    shown = optBoolean("shown", true))

/**
 * secret is the only sealed field here. The nested calendars are written with
 * RemoteCalendar.toJson.
 */
private fun CalendarSource.toJson(codec: SecretCodec) = JSONObject()
    .put("id", id).put("kind", kind).put("name", name).put("url", url)
    .put("home", home).put("username", username)
    .put("secret", codec.seal(secret))
    .put("accountId", accountId)
    .put("calendars", JSONArray(calendars.map { it.toJson() }))
    .put("lastSync", lastSync).put("lastError", lastError)

/**
 * A source without an id gets a new one from newId() each time it is read. Once written back, that
 * id is kept from then on.
 */
private fun JSONObject.toCalendarSource(codec: SecretCodec) = CalendarSource(
    id = optString("id", newId()),
    kind = optString("kind"),
    name = optString("name"),
    url = optString("url"),
    home = optString("home"),
    username = optString("username"),
    secret = codec.open(optString("secret")),
    accountId = optString("accountId"),
    calendars = optJSONArray("calendars").mapObjects { it.toRemoteCalendar() },
    lastSync = optString("lastSync"),
    lastError = optString("lastError"))

/**
 * Each missing key takes its own default: protocol imap, ports 993 and 587 with ssl and starttls,
 * and auth password. leaveOnServer, notify and enabled default to true, while push and
 * sendReadReceipts default to false. Secrets are opened with the codec, and deskFromBody may still
 * turn notify off afterwards.
 */
private fun JSONObject.toAccount(codec: SecretCodec) = Account(
    id = optString("id", newId()),
    name = optString("name"),
    email = optString("email"),
    fromName = optString("fromName"),
    tone = optString("tone", "brass"),
    protocol = optString("protocol", "imap"),
    providerId = optString("providerId", "custom"),
    username = optString("username"),
    password = codec.open(optString("password")),
    incomingHost = optString("incomingHost"),
    incomingPort = optInt("incomingPort", 993),
    incomingSecurity = optString("incomingSecurity", "ssl"),
    outgoingHost = optString("outgoingHost"),
    outgoingPort = optInt("outgoingPort", 587),
    outgoingSecurity = optString("outgoingSecurity", "starttls"),
    leaveOnServer = optBoolean("leaveOnServer", true),
    signature = optString("signature"),
    allowBadCert = optBoolean("allowBadCert"),
    sample = optBoolean("sample"),
    lastSync = optString("lastSync"),
    lastError = optString("lastError"),
    incomingAuth = optString("incomingAuth", "password"),
    outgoingAuth = optString("outgoingAuth", "password"),
    outgoingUsername = optString("outgoingUsername"),
    outgoingPassword = codec.open(optString("outgoingPassword")),
    clientCertAlias = optString("clientCertAlias"),
    incomingAuthVariant = optString("incomingAuthVariant"),
    outgoingAuthVariant = optString("outgoingAuthVariant"),
    notify = optBoolean("notify", true),
    push = optBoolean("push", false),
    oauthProvider = optString("oauthProvider"),
    oauthRefresh = codec.open(optString("oauthRefresh")),
    sendReadReceipts = optBoolean("sendReadReceipts", false),
    enabled = optBoolean("enabled", true))

/**
 * A folder without a role reads as custom, and one without favored reads as not favored.
 */
private fun JSONObject.toFolder() = MailFolder(
    id = optString("id", newId()),
    accountId = optString("accountId"),
    name = optString("name"), role = optString("role", "custom"),
    remotePath = optString("remotePath"),
    favored = optBoolean("favored", false))

/**
 * Used for from, to, cc and bcc. A missing name or email reads as empty text.
 */
private fun JSONObject.toAddress() = Address(optString("name"), optString("email"))

/**
 * Rebuilds a Letter from one parsed array element. When serverSeen and serverFlagged are absent,
 * they are derived from the local flags. A letter read as unread with no serverSeen gets
 * serverSeen false, and a starred one with no serverFlagged gets serverFlagged true.
 */
private fun JSONObject.toLetter(): Letter {
    // A remoteUid of the form folder:<message-id> carries the folder and
    // Message-ID; recover both from it when present.
    val raw = optString("remoteUid")
    // For "INBOX:<x@y>" this gives "<x@y>", split at the first ":<". A uid without ":<" gives
    // empty text for both values.
    val legacyMid = if (raw.contains(":<")) "<" + raw.substringAfter(":<") else ""
    // The other side of the same split, "INBOX" in that example. Both values are used only when
    // messageId or serverFolder is blank, through ifBlank below.
    val legacyFolder = if (raw.contains(":<")) raw.substringBefore(":<") else ""
    // Read once here because serverSeen and serverFlagged below fall back on these two values.
    val unread = optBoolean("unread")
    val starred = optBoolean("starred")
    return Letter(
        id = optString("id", newId()),
        accountId = optString("accountId"),
        folderId = optString("folderId"),
        from = optJSONObject("from")?.toAddress() ?: Address(),
        to = optJSONArray("to").mapObjects { it.toAddress() },
        cc = optJSONArray("cc").mapObjects { it.toAddress() },
        subject = optString("subject"),
        text = optString("text"),
        date = optString("date"),
        unread = unread,
        starred = starred,
        flagged = optBoolean("flagged"),
        attachments = optJSONArray("attachments").mapObjects { a ->
            AttachmentMeta(a.optString("name"), a.optInt("size"), a.optString("type"),
                a.optString("part"), a.optString("localPath"), a.optString("fromLetter"))
        },
        remoteUid = raw,
        format = optString("format", "text"),
        html = optString("html"),
        bcc = optJSONArray("bcc").mapObjects { it.toAddress() },
        messageId = optString("messageId").ifBlank { legacyMid },
        serverFolder = optString("serverFolder").ifBlank { legacyFolder },
        serverSeen = if (has("serverSeen")) optBoolean("serverSeen") else !unread,
        serverFlagged = if (has("serverFlagged")) optBoolean("serverFlagged") else starred,
        receiptTo = optString("receiptTo"),
        receiptDone = optBoolean("receiptDone", false),
        answered = optBoolean("answered", false),
        forwarded = optBoolean("forwarded", false),
        answeredAt = optString("answeredAt"),
        forwardedAt = optString("forwardedAt"),
        serverAnswered = optBoolean("serverAnswered", false),
        bodyKept = optBoolean("bodyKept", false),
        sendAt = optString("sendAt"),
        sendError = optString("sendError"),
        sendSourceId = optString("sendSourceId"),
        sendSourceKind = optString("sendSourceKind"),
        serverForwarded = optBoolean("serverForwarded", false))
}

/**
 * Missing keys default as follows: enabled true, accountId any, match all, op contains and stop
 * true. An action without folderId gets empty text for it.
 */
private fun JSONObject.toRule() = Rule(
    id = optString("id", newId()),
    name = optString("name"),
    enabled = optBoolean("enabled", true),
    accountId = optString("accountId", "any"),
    match = optString("match", "all"),
    conditions = optJSONArray("conditions").mapObjects {
        RuleCondition(it.optString("field"), it.optString("op", "contains"),
            it.optString("value"))
    },
    actions = optJSONArray("actions").mapObjects {
        RuleAction(it.optString("type"), it.optString("folderId"))
    },
    stop = optBoolean("stop", true))

/**
 * Reads each index with optString, so a non-string element comes back as its text, for example 5
 * as "5". A null array gives an empty list.
 */
private fun JSONArray?.mapStrings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }

/**
 * A contact without a group reads into the group Other.
 */
private fun JSONObject.toContact() = Contact(
    id = optString("id", newId()),
    name = optString("name"),
    emails = optJSONArray("emails").mapStrings(),
    phones = optJSONArray("phones").mapStrings(),
    company = optString("company"),
    notes = optString("notes"),
    group = optString("group", "Other"))

/**
 * When missing, reminder reads as -1 and color as 0. allDay, repeats and readOnly read as false.
 */
private fun JSONObject.toEvent() = CalEvent(
    id = optString("id", newId()),
    title = optString("title"),
    date = optString("date"),
    start = optString("start"),
    end = optString("end"),
    allDay = optBoolean("allDay"),
    place = optString("place"),
    notes = optString("notes"),
    endDate = optString("endDate"),
    sourceId = optString("sourceId"),
    calendarId = optString("calendarId"),
    remoteId = optString("remoteId"),
    etag = optString("etag"),
    uid = optString("uid"),
    repeats = optBoolean("repeats", false),
    readOnly = optBoolean("readOnly", false),
    reminder = optInt("reminder", -1),
    pending = optString("pending"),
    color = optLong("color", 0L))

/*
 * Stand-in for Google's and Microsoft's sign-in and calendar services: one HTTPS server on
 * 127.0.0.1:443 (the test JVM's hosts file sends their names here, and its trust store holds this
 * server's certificate). It answers the token endpoints (code and refresh grants; an unknown or
 * revoked token gets invalid_grant), Microsoft's authorize page (it signs the hinted user in at
 * once), Graph's calendars, calendarView and events, and Google Calendar's calendarList and
 * events, keeping what it is given in memory.
 */
package com.dordatro.quantumconnect.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class CloudStub : AutoCloseable {
    private val codes = ConcurrentHashMap<String, String>()     // code -> user
    val refreshTokens = ConcurrentHashMap<String, String>()     // refresh token -> user
    private val accessTokens = ConcurrentHashMap<String, String>() // access token -> user
    /** Calendars by id, each with its events by id; the same shape serves Graph and Google. */
    val calendars = ConcurrentHashMap<String, JSONObject>()
    val events = ConcurrentHashMap<String, ConcurrentHashMap<String, JSONObject>>()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        val store = KeyStore.getInstance("PKCS12")
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        createContext("/") { ex -> runCatching { handle(ex) }.onFailure { reply(ex, 500, JSONObject().put("error", it.toString())) } }
        start()
    }

    /** A refresh token for [user], as a finished sign-in would leave. */
    fun signIn(user: String): String = UUID.randomUUID().toString().also { refreshTokens[it] = user }

    fun calendar(id: String, name: String, canEdit: Boolean = true) {
        calendars[id] = JSONObject().put("id", id).put("name", name).put("summary", name).put("hexColor", "#3D6F8C")
            .put("backgroundColor", "#3D6F8C").put("canEdit", canEdit).put("accessRole", if (canEdit) "owner" else "reader")
        events[id] = ConcurrentHashMap()
    }

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject?) {
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    private fun form(text: String): Map<String, String> = text.split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").substringBefore(':')
        val path = ex.requestURI.rawPath
        val query = form(ex.requestURI.rawQuery.orEmpty())
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (path.endsWith("/authorize")) {
            val code = UUID.randomUUID().toString().also { codes[it] = query["login_hint"] ?: "someone@example.com" }
            ex.responseHeaders.add("Location", query.getValue("redirect_uri") + "?code=" + code + "&state=" + URLEncoder.encode(query["state"], "UTF-8"))
            return reply(ex, 302, null)
        }
        if (path.endsWith("/token")) return token(ex, form(body), rotate = host.startsWith("login."))
        // Any known access token reaches every calendar: the stub keeps one set for all users,
        // unlike the real services, where each user sees only their own.
        if (accessTokens[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")] == null)
            return reply(ex, 401, JSONObject().put("error", JSONObject().put("message", "Not signed in")))
        val parts = path.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        if (host == "graph.microsoft.com") graph(ex, parts, query, body) else google(ex, parts, query, body)
    }

    private fun token(ex: HttpExchange, f: Map<String, String>, rotate: Boolean) {
        val user = when (f["grant_type"]) {
            "authorization_code" -> codes.remove(f["code"])
            "refresh_token" -> refreshTokens[f["refresh_token"]]?.also { if (rotate) refreshTokens.remove(f["refresh_token"]) }
            else -> null
        } ?: return reply(ex, 400, JSONObject().put("error", "invalid_grant").put("error_description", "The grant is not valid."))
        val access = UUID.randomUUID().toString().also { accessTokens[it] = user }
        // These tokens never expire here despite expires_in, and the id_token is not a signed JWT;
        // the real services reject expired access tokens and sign their id_tokens.
        val out = JSONObject().put("access_token", access).put("expires_in", 3600)
            .put("id_token", "x." + Base64.getUrlEncoder().withoutPadding().encodeToString(JSONObject().put("email", user).toString().toByteArray()) + ".y")
        if (f["grant_type"] == "authorization_code" || rotate) out.put("refresh_token", signIn(user))
        reply(ex, 200, out)
    }

    /** Whether an event's start..end (instants) overlaps the window. */
    private fun overlaps(start: Instant, end: Instant, from: String?, to: String?) =
        (to == null || start < Instant.parse(to)) && (from == null || end > Instant.parse(from))

    private fun saved(calendarId: String, id: String, e: JSONObject): JSONObject {
        e.put("id", id).put("changeKey", UUID.randomUUID().toString()).put("etag", "\"" + UUID.randomUUID() + "\"")
        events.getValue(calendarId)[id] = e
        return e
    }

    private fun graph(ex: HttpExchange, p: List<String>, q: Map<String, String>, body: String) {
        // Every Graph dateTime is read as UTC, whatever the event's timeZone says, unlike Graph,
        // which reads it in that zone.
        fun utc(o: JSONObject) = Instant.parse(o.getString("dateTime") + "Z")
        // first() throws for an id found in no calendar, so a PATCH of an unknown event ends as a
        // 500 from the context's catch. Graph itself answers 404.
        fun owner(id: String) = events.entries.first { it.value.containsKey(id) }
        when {
            ex.requestMethod == "GET" && p.size == 3 -> reply(ex, 200, JSONObject().put("value", JSONArray(calendars.values.toList())))
            ex.requestMethod == "GET" -> reply(ex, 200, JSONObject().put("value", JSONArray(events.getValue(p[3]).values.filter {
                overlaps(utc(it.getJSONObject("start")), utc(it.getJSONObject("end")), q["startDateTime"], q["endDateTime"]) })))
            ex.requestMethod == "POST" -> reply(ex, 201, saved(p[3], UUID.randomUUID().toString(), JSONObject(body).let {
                it.put("bodyPreview", it.optJSONObject("body")?.optString("content").orEmpty()).put("type", "singleInstance") }))
            ex.requestMethod == "PATCH" -> owner(p[3]).let { (cal, list) ->
                val e = list.getValue(p[3]); val patch = JSONObject(body)
                patch.keys().forEach { e.put(it, patch.get(it)) }
                e.put("bodyPreview", e.optJSONObject("body")?.optString("content").orEmpty())
                reply(ex, 200, saved(cal, p[3], e)) }
            else -> { events.values.forEach { it.remove(p[3]) }; reply(ex, 204, null) }
        }
    }

    private fun google(ex: HttpExchange, p: List<String>, q: Map<String, String>, body: String) {
        fun at(o: JSONObject) = o.optString("dateTime").ifBlank { null }?.let { java.time.OffsetDateTime.parse(it).toInstant() }
            ?: java.time.LocalDate.parse(o.getString("date")).atStartOfDay(java.time.ZoneOffset.UTC).toInstant()
        when {
            p.getOrNull(4) == "calendarList" -> reply(ex, 200, JSONObject().put("items", JSONArray(calendars.values.toList())))
            ex.requestMethod == "GET" -> reply(ex, 200, JSONObject().put("items", JSONArray(events.getValue(p[3]).values.filter {
                overlaps(at(it.getJSONObject("start")), at(it.getJSONObject("end")), q["timeMin"], q["timeMax"]) })))
            ex.requestMethod == "POST" -> reply(ex, 200, saved(p[3], UUID.randomUUID().toString(), JSONObject(body).put("status", "confirmed")))
            ex.requestMethod == "PATCH" -> {
                val e = events.getValue(p[3])[p[5]] ?: return reply(ex, 404, JSONObject().put("error", JSONObject().put("message", "Not Found")))
                val patch = JSONObject(body)
                patch.keys().forEach { e.put(it, patch.get(it)) }
                reply(ex, 200, saved(p[3], p[5], e))
            }
            else -> { events.getValue(p[3]).remove(p[5]); reply(ex, 204, null) }
        }
    }

    override fun close() = server.stop(0)
}

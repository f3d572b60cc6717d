package com.dordatro.quantumconnect

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Connect a Google Calendar without the user pasting the secret-address URL.
 *
 * OAuth 2.0 for native apps: the user signs in in their own browser, Google redirects back to a
 * one-shot listener on a local port, and we swap the code for a refresh token with PKCE.
 *
 * The refresh token is kept in `CalendarSource.secret`; only the short-lived access token is kept
 * in memory and re-fetched as needed.
 */
object GoogleAuth {
    // OAuth client id. Blank keeps [configured] false; the app then shows a message instead of
    // starting sign-in.
    private const val CLIENT_ID: String = ""

    private const val AUTH_ENDPOINT = "https://accounts.google.com/o/oauth2/v2/auth"
    private const val TOKEN_ENDPOINT = "https://oauth2.googleapis.com/token"
    private const val CALENDAR_SCOPE = "https://www.googleapis.com/auth/calendar"

    val configured: Boolean get() = CLIENT_ID.isNotBlank()

    /** Outcome of the last sign-in; set when a sign-in completes. */
    var result: GoogleSignIn? by mutableStateOf(null)
    /** True while we wait for the browser round trip. */
    var working: Boolean by mutableStateOf(false)

    /** Open the Google consent page and listen for its redirect. Null means sign-in is now in
     *  progress behind the browser and the answer lands in [result]; otherwise an error message. */
    fun start(context: Context, loginHint: String): String? {
        if (!configured) return "Google sign-in isn't switched on in this build. Use the calendar's secret iCal address instead."

        // One-shot listener on an ephemeral local port; gives up after five minutes.
        val server = try {
            ServerSocket(0, 1, InetAddress.getByName("")).apply { soTimeout = 5 * 60 * 1000 }
        } catch (e: IOException) {
            return "Couldn't prepare Google sign-in: ${e.message}"
        }
        val redirectUri = "http://127.0.0.1:${server.localPort}"

        val verifier = randomToken(48)
        val challenge = b64url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        val state = randomToken(18)

        val uri = Uri.parse(AUTH_ENDPOINT).buildUpon()
            .appendQueryParameter("client_id", CLIENT_ID)
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("scope", "$CALENDAR_SCOPE openid email")
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "")
            .appendQueryParameter("state", state)
            .appendQueryParameter("access_type", "offline")
            .appendQueryParameter("prompt", "consent")
            .apply { if (loginHint.contains('@')) appendQueryParameter("login_hint", loginHint.trim()) }
            .build()

        main.post { working = true }
        thread(name = "google-signin") {
            val outcome = try {
                server.use { srv ->
                    // A connection that sends nothing is given up on after five minutes too.
                    srv.accept().apply { soTimeout = srv.soTimeout }.use { socket ->
                        val requestLine = socket.getInputStream().bufferedReader(Charsets.UTF_8).readLine().orEmpty()
                        val params = parseRedirect(requestLine)
                        val ok = params["state"] == state && !params["code"].isNullOrBlank()
                        // Answer the browser before exchanging the code.
                        socket.getOutputStream().apply {
                            write(replyPage(ok).toByteArray(Charsets.UTF_8)); flush()
                        }
                        when {
                            params["state"] != state ->
                                GoogleSignIn(error = "The sign-in reply didn't match this request. Please try again.")
                            params["code"].isNullOrBlank() ->
                                GoogleSignIn(error = if (params["error"] == "access_denied") "Google sign-in was cancelled."
                                else "Google sign-in didn't finish (${params["error"] ?: "no code"}).")
                            else -> exchange(params.getValue("code"), verifier, redirectUri)
                        }
                    }
                }
            } catch (e: SocketTimeoutException) {
                GoogleSignIn(error = "Google sign-in timed out. Please try again.")
            } catch (e: Exception) {
                GoogleSignIn(error = e.message ?: "Google sign-in failed.")
            }
            main.post { working = false; result = outcome }
        }
        return try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            null
        } catch (_: ActivityNotFoundException) {
            try { server.close() } catch (_: IOException) {}
            main.post { working = false }
            "No web browser is installed to show Google's sign-in page."
        }
    }

    /** Pull `code`/`state`/`error` out of "GET /?code=...&state=... HTTP/1.1". */
    fun parseRedirect(requestLine: String): Map<String, String> {
        val target = requestLine.split(' ').getOrNull(1) ?: return emptyMap()
        val query = target.substringAfter('?', "")
        return query.split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
    }

    private fun replyPage(ok: Boolean): String {
        val body = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Quantum Connect</title></head>" +
            "<body style=\"font-family:sans-serif;padding:24px;background:#F3EDE2;color:#1B2822\">" +
            (if (ok) "<h2>Signed in</h2><p>You can go back to Quantum Connect now.</p>"
            else "<h2>Sign-in didn't finish</h2><p>Go back to Quantum Connect and try again.</p>") +
            "</body></html>"
        return "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: ${body.toByteArray().size}\r\nConnection: close\r\n\r\n$body"
    }

    private fun exchange(code: String, verifier: String, redirectUri: String): GoogleSignIn {
        val json = tokenRequest(
            "grant_type" to "authorization_code",
            "code" to code,
            "code_verifier" to verifier,
            "redirect_uri" to redirectUri,
        )
        val refresh = json.optString("refresh_token")
        if (refresh.isBlank()) throw GoogleSignInException("Google didn't allow lasting access (no refresh token).")
        return GoogleSignIn(emailFrom(json.optString("id_token")), refresh)
    }

    // ------------------------------------------------------------------ access tokens

    // In-memory access tokens: source id → (token, epoch-ms expiry).
    private val access = ConcurrentHashMap<String, Pair<String, Long>>()
    private val locks = ConcurrentHashMap<String, Any>()

    /** A valid access token for this source, fetched with its refresh token when missing or near expiry. */
    fun accessToken(source: CalendarSource): String {
        val lock = locks.getOrPut(source.id) { Any() }
        synchronized(lock) {
            access[source.id]?.let { (token, expiry) ->
                if (System.currentTimeMillis() < expiry - 120_000) return token
            }
            if (source.secret.isBlank()) throw GoogleSignInException("This Google calendar isn't signed in. Open Calendars and sign in with Google again.")
            val json = try {
                tokenRequest("grant_type" to "refresh_token", "refresh_token" to source.secret)
            } catch (e: GoogleSignInException) {
                if (e.code == "invalid_grant") throw GoogleSignInException(
                    "Google calendar sign-in has expired or was withdrawn. Open Calendars and sign in with Google again.", e.code)
                else throw e
            }
            val token = json.optString("access_token").ifBlank { throw GoogleSignInException("Google didn't send an access token.") }
            access[source.id] = token to (System.currentTimeMillis() + json.optLong("expires_in", 3600) * 1000)
            return token
        }
    }

    fun forget(sourceId: String) { access.remove(sourceId) }

    /** POST to Google's token endpoint; error replies become [GoogleSignInException]. */
    private fun tokenRequest(vararg fields: Pair<String, String>): JSONObject {
        val form = (listOf("client_id" to CLIENT_ID, "client_secret" to "") + fields)
            .joinToString("&") { (k, v) -> "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}" }
        val conn = URI(TOKEN_ENDPOINT).toURL().openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 20_000; conn.readTimeout = 20_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
            val status = conn.responseCode
            val body = (if (status in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = try { JSONObject(body) } catch (_: Exception) {
                throw GoogleSignInException("Google's sign-in service answered unexpectedly (HTTP $status).")
            }
            if (json.has("error"))
                throw GoogleSignInException(json.optString("error_description").ifBlank { json.optString("error") }, json.optString("error"))
            json
        } finally {
            conn.disconnect()
        }
    }

    /** The account email out of the id_token's payload (not verified); empty if unreadable. */
    private fun emailFrom(idToken: String): String {
        val payload = idToken.split('.').getOrNull(1) ?: return ""
        return try {
            JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8)).optString("email")
        } catch (_: Exception) { "" }
    }

    private fun randomToken(bytes: Int): String {
        val buf = ByteArray(bytes).also { SecureRandom().nextBytes(it) }
        return b64url(buf)
    }

    private fun b64url(data: ByteArray) = Base64.encodeToString(data, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private val main = Handler(Looper.getMainLooper())
}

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
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * "Sign in with Microsoft" — OAuth 2.0 authorization code with PKCE against the
 * Microsoft identity platform v2 endpoints, as a public client (no client secret).
 *
 * Mail uses the Outlook.office.com IMAP/SMTP scopes ([MAIL_SCOPES]); calendars use
 * Microsoft Graph's Calendars.ReadWrite ([CALENDAR_SCOPES]). Access tokens are only
 * kept in memory and minted on demand from the stored refresh token.
 */
object MicrosoftAuth {

    /** The latest sign-in outcome, observed by the UI. */
    var result: MicrosoftSignIn? by mutableStateOf(null)

    /** A token exchange is in flight (between the browser returning and the result landing). */
    var working: Boolean by mutableStateOf(false)

    /** True once a client id is configured here. */
    val configured: Boolean get() = CLIENT_ID.isNotBlank()

    /**
     * Begins an authorization-code + PKCE sign-in. Persists the verifier, state,
     * account tag and scopes in [PREFS], then opens the authorize page in the
     * browser. [scopes] defaults to the mail scopes ([MAIL_SCOPES]).
     *
     * @return null on launch, else a plain-language reason (not [configured], no browser).
     */
    fun start(
        context: Context,
        tag: String,
        loginHint: String,
        scopes: String = MAIL_SCOPES
    ): String? {
        if (!configured) return "Microsoft sign-in isn't switched on in this build."
        // 48 random bytes give a 64-character base64url verifier, inside PKCE's 43–128 character
        // range; 18 bytes give a 24-character state.
        val verifier = randomToken(48)
        // S256 challenge: base64url of the 32-byte SHA-256 digest, 43 characters with no padding.
        val challenge = b64url(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        )
        val state = randomToken(18)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(K_VERIFIER, verifier).putString(K_STATE, state).putString(K_TAG, tag)
            .putString(K_SCOPES, scopes).apply()

        val uri = Uri.parse("https://login.microsoftonline.com/common/oauth2/v2.0/authorize").buildUpon()
            .appendQueryParameter("client_id", CLIENT_ID)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("redirect_uri", MS_REDIRECT_URI)
            .appendQueryParameter("response_mode", "query")
            .appendQueryParameter("scope", scopes)
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("prompt", "select_account")
            .apply { if (loginHint.contains('@')) appendQueryParameter("login_hint", loginHint.trim()) }
            .build()
        return try {
            // NEW_TASK lets this start from a context that isn't an Activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            null
        } catch (_: ActivityNotFoundException) { "No web browser is installed to show Microsoft's sign-in page." }
    }

    /**
     * Completes the redirect: checks the returned state against the stored one,
     * exchanges the code on a background thread, and posts the result.
     */
    fun finish(context: Context, uri: Uri) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val tag = prefs.getString(K_TAG, "") ?: ""
        val verifier = prefs.getString(K_VERIFIER, "") ?: ""
        val expectedState = prefs.getString(K_STATE, null)
        // Exchange for the scope set start() actually requested (mail or calendar).
        val scopes = prefs.getString(K_SCOPES, null) ?: MAIL_SCOPES
        // Cleared before the state check, so each stored request answers one redirect only; a
        // repeated or stray redirect finds no state and is rejected below.
        prefs.edit().clear().apply()

        val code = uri.getQueryParameter("code")
        val providerError = uri.getQueryParameter("error_description") ?: uri.getQueryParameter("error")

        // A null expected state means no sign-in is pending here, so any reply is refused, even
        // one that carries a state.
        if (expectedState == null || uri.getQueryParameter("state") != expectedState) {
            post(MicrosoftSignIn(tag, error = "The sign-in reply didn't match this request. Please try again."))
            return
        }
        // The state matched but no code came back. Show the provider's first error line, or treat
        // the reply as a cancellation.
        if (code.isNullOrBlank()) {
            post(MicrosoftSignIn(tag, error = providerError?.lineSequence()?.firstOrNull()?.takeIf { it.isNotBlank() }
                ?: "Sign-in was cancelled."))
            return
        }

        // working and result are Compose state, so they are only written on the main thread.
        main.post { working = true }
        thread(name = "microsoft-signin") {
            val outcome = try {
                val token = tokenRequest(
                    "grant_type" to "authorization_code",
                    "code" to code,
                    "redirect_uri" to MS_REDIRECT_URI,
                    "code_verifier" to verifier,
                    "scope" to scopes
                )
                val refresh = token.optString("refresh_token")
                // Without a refresh token no access token could be minted later, so the sign-in
                // counts as failed.
                if (refresh.isBlank()) throw MicrosoftSignInException(
                    "Microsoft didn't allow lasting access (no refresh token)."
                )
                val emailFromToken = emailFrom(token.optString("id_token"))
                MicrosoftSignIn(tag, emailFromToken, refresh)
            } catch (e: Exception) {
                MicrosoftSignIn(tag, error = e.message ?: "Microsoft sign-in failed.")
            }
            // Both posts go through the same main-thread handler, so working is cleared before the
            // result lands.
            main.post { working = false }
            post(outcome)
        }
    }

    /**
     * A live access token for [account], cached in memory and minted from its refresh
     * token. Throws [MicrosoftSignInException] if this account isn't signed in, or if
     * the grant has gone bad and needs a fresh sign-in.
     */
    @Throws(IOException::class, URISyntaxException::class)
    fun accessToken(context: Context, account: Account): String {
        // getOrPut on a ConcurrentHashMap goes through putIfAbsent, so racing callers share one
        // lock per account. A second caller waits, then gets the token the first one cached
        // instead of refreshing again.
        val lock = locks.getOrPut(account.id) { Any() }
        synchronized(lock) {
            tokens[account.id]?.let { (token, expiresAt) ->
                // Refresh two minutes before the token expires.
                if (System.currentTimeMillis() < expiresAt - 120_000) return token
            }
            // The in-memory rotated token wins over account.oauthRefresh, because the Account
            // passed in may be a copy taken before the rotated token was saved.
            val refresh = refreshTokens[account.id] ?: account.oauthRefresh
            if (refresh.isBlank()) throw MicrosoftSignInException(
                "Not signed in with Microsoft. Open the account and tap Sign in with Microsoft."
            )
            val token = try {
                tokenRequest(
                    "grant_type" to "refresh_token",
                    "refresh_token" to refresh,
                    "scope" to MAIL_SCOPES
                )
            } catch (e: MicrosoftSignInException) {
                // Only these two codes mean the user has to sign in again; network and other
                // service errors are rethrown unchanged.
                if (e.code == "invalid_grant" || e.code == "interaction_required") {
                    throw MicrosoftSignInException(
                        "Microsoft sign-in has expired or was withdrawn. Open the account and " +
                            "tap Sign in with Microsoft again.", e.code
                    )
                }
                throw e
            }
            val access = token.optString("access_token")
                .ifBlank { throw MicrosoftSignInException("Microsoft didn't send an access token.") }
            // expires_in is in seconds. With the default 3600 and the two-minute margin, a token
            // is reused for 3,480,000 ms, or 58 minutes.
            tokens[account.id] = access to (System.currentTimeMillis() + token.optLong("expires_in", 3600L) * 1000)
            // Microsoft can hand back a rotated refresh token; keep it and save it to the account.
            val newRefresh = token.optString("refresh_token")
            // Saved to the repo as well as memory, so the newer refresh token is still there after
            // a restart.
            val rotated = newRefresh.isNotBlank() && newRefresh != refresh
            if (rotated) {
                refreshTokens[account.id] = newRefresh
                DeskRepo.get(context).update { it.copy(
                    accounts = it.accounts.map { a ->
                        if (a.id == account.id && a.oauthProvider == "microsoft") {
                            a.copy(oauthRefresh = newRefresh)
                        } else a
                    }
                ) }
            }
            return access
        }
    }

    /**
     * The access token a calendar's refresh token mints. Cached under its own
     * "calendar:" key so it never collides with a mail account's token.
     */
    fun calendarToken(context: Context, source: CalendarSource): String {
        // The "calendar:" prefix keeps calendar ids apart from account ids in the shared caches
        // and lock map.
        val key = "calendar:${source.id}"
        val lock = locks.getOrPut(key) { Any() }
        synchronized(lock) {
            tokens[key]?.let { (token, expiresAt) ->
                if (System.currentTimeMillis() < expiresAt - 120_000) return token
            }
            // Same lookup order as accounts: a rotated token from this process wins over the
            // stored secret.
            val refresh = refreshTokens[key] ?: source.secret
            if (refresh.isBlank()) throw MicrosoftSignInException(
                "This calendar isn't signed in. Open Calendars and sign in with Microsoft."
            )
            val token = try {
                tokenRequest(
                    "grant_type" to "refresh_token",
                    "refresh_token" to refresh,
                    "scope" to CALENDAR_SCOPES
                )
            } catch (e: MicrosoftSignInException) {
                if (e.code == "invalid_grant" || e.code == "interaction_required") {
                    throw MicrosoftSignInException(
                        "Microsoft calendar sign-in has expired. Open Calendars and sign " +
                            "in with Microsoft again.", e.code
                    )
                }
                throw e
            }
            val access = token.optString("access_token")
                .ifBlank { throw MicrosoftSignInException("Microsoft didn't send an access token.") }
            tokens[key] = access to (System.currentTimeMillis() + token.optLong("expires_in", 3600L) * 1000)
            // Same rotation handling as the mail path: save the new refresh token to the source.
            val newRefresh = token.optString("refresh_token")
            val rotated = newRefresh.isNotBlank() && newRefresh != refresh
            if (rotated) {
                refreshTokens[key] = newRefresh
                DeskRepo.get(context).update { it.copy(
                    calendarSources = it.calendarSources.map { src ->
                        if (src.id == source.id) src.copy(secret = newRefresh) else src
                    }
                ) }
            }
            return access
        }
    }

    /** The newest refresh token obtained for [accountId] in this process, if any. */
    fun latestRefresh(accountId: String): String? = MicrosoftTokens.newestRefresh[accountId]

    fun forget(accountId: String) {
        MicrosoftTokens.forget(accountId)
    }

    // ── Plumbing ──────────────────────────────────────────────────────────────

    private val main = Handler(Looper.getMainLooper())

    private fun post(signIn: MicrosoftSignIn) = main.post { result = signIn }

    /** POST form data to Microsoft's token endpoint; returns the JSON or throws. */
    @Throws(IOException::class, URISyntaxException::class)
    private fun tokenRequest(vararg fields: Pair<String, String>): JSONObject {
        // client_id is sent first with every request. Keys and values are form-encoded as UTF-8,
        // so the spaces between scopes become '+'.
        val body = (listOf("client_id" to CLIENT_ID) + fields)
            .joinToString("&") { (k, v) ->
                URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
            }
        val conn = URI("https://login.microsoftonline.com/common/oauth2/v2.0/token").toURL()
            .openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 20_000
            conn.readTimeout = 20_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.setRequestProperty("Accept", "application/json")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Error replies from the token endpoint carry JSON in the error stream. If that stream
            // is null, the text is empty and the parse below reports the HTTP code instead.
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = try {
                JSONObject(text)
            } catch (_: Exception) {
                throw MicrosoftSignInException(
                    "Microsoft's sign-in service answered unexpectedly (HTTP ${conn.responseCode})."
                )
            }
            if (json.has("error")) {
                // Surface the first line of error_description, falling back to the error code.
                val description = json.optString("error_description").lineSequence().firstOrNull().orEmpty()
                throw MicrosoftSignInException(
                    message = description.ifBlank { json.optString("error") },
                    code = json.optString("error")
                )
            }
            return json
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Reads the email (or preferred_username) claim from an id_token's payload for
     * display; the signature isn't checked.
     */
    private fun emailFrom(idToken: String): String {
        // An id_token has header.payload.signature. With no second part, no email is shown.
        val payload = idToken.split('.').getOrNull(1) ?: return ""
        return try {
            val bytes = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            val claims = JSONObject(String(bytes, Charsets.UTF_8))
            // Falls back to preferred_username when the email claim is absent or blank.
            claims.optString("email").ifBlank { claims.optString("preferred_username") }
        } catch (_: Exception) { "" }
    }

    private fun b64url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private fun randomToken(bytes: Int): String =
        ByteArray(bytes).also { SecureRandom().nextBytes(it) }.let(::b64url)

    private const val CLIENT_ID = "00000000-0000-0000-0000-000000000000"
    private const val MS_REDIRECT_URI = "com.dordatro.quantumconnect://oauth/microsoft"
    private const val MAIL_SCOPES =
        "https://outlook.office.com/IMAP.AccessAsUser.All https://outlook.office.com/SMTP.Send offline_access openid email profile"
    private const val CALENDAR_SCOPES =
        "https://graph.microsoft.com/Calendars.ReadWrite offline_access openid email profile"

    private const val PREFS = "microsoft_signin"
    private const val K_VERIFIER = "verifier"
    private const val K_TAG = "tag"
    private const val K_STATE = "state"
    private const val K_SCOPES = "scopes"

    // In-memory token caches; access tokens are never persisted.
    private val tokens: ConcurrentHashMap<String, Pair<String, Long>> get() = MicrosoftTokens.access
    private val refreshTokens: ConcurrentHashMap<String, String> get() = MicrosoftTokens.newestRefresh
    private val locks = ConcurrentHashMap<String, Any>()
}

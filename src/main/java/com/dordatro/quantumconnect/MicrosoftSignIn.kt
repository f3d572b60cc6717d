package com.dordatro.quantumconnect

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/** The outcome of a Microsoft sign-in; [tag] is what start() was given, [error] is blank on success. */
data class MicrosoftSignIn(val tag: String, val email: String = "", val refreshToken: String = "", val error: String = "")

/** Microsoft sign-in failure; [code] is the token endpoint's error code, empty when unknown. */
class MicrosoftSignInException(message: String, val code: String = "") : IOException(message)

/** Microsoft tokens held in memory only, keyed by account id or "calendar:<source id>". */
object MicrosoftTokens {
    /** Access token and the epoch millisecond it expires. */
    val access = ConcurrentHashMap<String, Pair<String, Long>>()

    /** Refresh tokens rotated in this process, newer than the stored ones. */
    val newestRefresh = ConcurrentHashMap<String, String>()

    fun cached(id: String): String? = access[id]?.first

    fun forget(id: String) {
        access.remove(id)
        newestRefresh.remove(id)
    }
}

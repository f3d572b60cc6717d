package com.dordatro.quantumconnect

/** One HTTP answer; [headers] are keyed by lower-cased name, [url] is where the request ended up. */
data class HttpReply(val code: Int, val body: String, val headers: Map<String, String>, val url: String) {
    val ok: Boolean get() = code in 200..299

    fun header(name: String): String? = headers[name.lowercase()]
}

/*
 * Sends HTTP requests and returns each response as an HttpReply holding the status, body,
 * lowercased headers and final URL. Each instance lazily derives its client from one shared base
 * client and adds a network interceptor that attaches the instance's Authorization value. That
 * value goes only to hosts on the same site as the first URL sent, and redirect hops count too
 * because network interceptors see each hop.
 */
package com.dordatro.quantumconnect

import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * [CalHttp] backed by OkHttp.
 */
class OkCalHttp(private val authorization: String?) : CalHttp {

    companion object {
        private val base: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()

        fun basic(user: String, password: String): OkCalHttp = OkCalHttp(Credentials.basic(user, password, Charsets.UTF_8))
        fun bearer(token: String): OkCalHttp = OkCalHttp("Bearer $token")
        fun anonymous(): OkCalHttp = OkCalHttp(null)

        // Registrable domain (public suffix list), or the whole host for an IP address, so we
        // don't leak credentials across hosts.
        private fun site(h: String): String {
            val url = HttpUrl.Builder().scheme("http").host(h).build()
            return url.topPrivateDomain() ?: url.host
        }

        fun sameSite(a: String, b: String): Boolean = site(a) == site(b)
    }

    private val client: OkHttpClient by lazy {
        base.newBuilder()
            .addNetworkInterceptor { chain ->
                val req = chain.request()
                val host = req.url.host
                // Attach our credentials only to our own site (and redirects to it).
                val same = firstHost == null || sameSite(firstHost!!, host)
                // A caller-supplied Authorization header is never overwritten.
                val out = if (authorization != null && req.header("Authorization") == null && same)
                    req.newBuilder().header("Authorization", authorization).build() else req
                chain.proceed(out)
            }
            .build()
    }

    private var firstHost: String? = null

    override fun send(method: String, url: String, headers: Map<String, String>, body: String?, contentType: String?): HttpReply {
        // This is set only once per instance, so later sends to other sites are compared with the
        // first host.
        if (firstHost == null) firstHost = URI(url).host
        val payload = when {
            body != null -> body.toRequestBody(contentType?.toMediaTypeOrNull())
            // OkHttp rejects a null body for some of these methods, so they get an empty one.
            method in setOf("POST", "PUT", "PATCH", "PROPPATCH", "REPORT", "PROPFIND") ->
                "".toRequestBody(null)
            else -> null
        }
        val req = Request.Builder().url(url).method(method, payload)
        headers.forEach { (k, v) -> req.header(k, v) }
        client.newCall(req.build()).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            // Only one value is kept per name, and names that differ only in case collapse into
            // one key.
            val outHeaders = resp.headers.names().associate { it.lowercase() to (resp.header(it) ?: "") }
            // The URL is the one reached after any redirects.
            return HttpReply(resp.code, text, outHeaders, resp.request.url.toString())
        }
    }
}

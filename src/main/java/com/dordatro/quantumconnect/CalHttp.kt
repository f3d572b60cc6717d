/*
 * Sends one HTTP request and returns its reply; body may be null.
 */
package com.dordatro.quantumconnect

interface CalHttp {
    fun send(method: String, url: String, headers: Map<String, String>, body: String?, contentType: String?): HttpReply
}

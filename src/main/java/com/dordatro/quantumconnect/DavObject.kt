/*
 * Immutable value holding one resource's URL, ETag and body text.
 */
package com.dordatro.quantumconnect

data class DavObject(val url: String, val etag: String, val data: String)

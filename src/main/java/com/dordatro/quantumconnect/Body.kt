/*
 * Holds a message body as plain text, HTML and a format string.
 */
package com.dordatro.quantumconnect

internal data class Body(val text: String, val html: String, val format: String)

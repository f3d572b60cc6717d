/*
 * Holds a message body as both plain text and HTML.
 */
package com.dordatro.quantumconnect

data class LetterBody(val text: String, val html: String)

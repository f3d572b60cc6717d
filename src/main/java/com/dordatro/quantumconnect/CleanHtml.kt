/*
 * Pairs a styles string with a body string as one immutable value.
 */
package com.dordatro.quantumconnect

data class CleanHtml(val styles: String, val body: String)

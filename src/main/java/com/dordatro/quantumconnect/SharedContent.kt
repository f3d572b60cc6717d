/*
 * Bundles the recipients, subject, text and attached uris received from another app.
 */
package com.dordatro.quantumconnect

import android.net.Uri

/** Content handed to QuantumConnect by another app via the system share/intent. */
data class SharedContent(
    val to: List<String> = emptyList(),
    val cc: List<String> = emptyList(),
    val bcc: List<String> = emptyList(),
    val subject: String = "",
    val text: String = "",
    val uris: List<Uri> = emptyList(),
) {
    /**
     * A blank subject or text counts as empty, so a whitespace-only share is treated as nothing
     * shared.
     */
    val isEmpty: Boolean get() =
        to.isEmpty() && cc.isEmpty() && bcc.isEmpty() && subject.isBlank() && text.isBlank() &&
            uris.isEmpty()
}

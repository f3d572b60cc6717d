/*
 * Turns an incoming intent into a SharedContent to compose from. View and SendTo intents carry a
 * mailto address in their data, which parseMailto splits up, with the intent's subject and text
 * extras as fallbacks. Send and SendMultiple intents carry recipients, subject, text and URIs in
 * extras and ClipData. Each branch returns null when the built content reports isEmpty, and any
 * other action also gives null.
 */
package com.dordatro.quantumconnect

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.IntentCompat

/** Reads a launching intent into a [SharedContent]; null when there is nothing to compose from. */
object ShareIntake {

    fun read(context: Context, intent: Intent?): SharedContent? {
        intent ?: return null
        val ownFiles = context.packageName + ".files"
        return when (intent.action) {
            Intent.ACTION_VIEW, Intent.ACTION_SENDTO -> {
                val data = intent.dataString ?: return null
                // Data that is not a mailto URI (compared ignoring case) gives null rather than an
                // empty draft.
                if (!data.startsWith("mailto:", ignoreCase = true)) return null
                val share = parseMailto(data)
                SharedContent(
                    to = share.to,
                    cc = share.cc,
                    bcc = share.bcc,
                    subject = share.subject.ifBlank {
                        // The subject extra is used only when the mailto subject is blank, so
                        // "mailto:a@b?subject=Hi" keeps "Hi".
                        intent.getStringExtra(Intent.EXTRA_SUBJECT).orEmpty()
                    },
                    text = share.body.ifBlank {
                        intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString().orEmpty()
                    },
                ).takeUnless { it.isEmpty }
            }
            Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE -> {
                // Send reads one stream URI and SendMultiple reads a list. ClipData URIs are added
                // in both cases, so a URI can appear twice until distinct() runs below.
                val uris = buildList<Uri> {
                    if (intent.action == Intent.ACTION_SEND) {
                        IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                            ?.let { add(it) }
                    } else {
                        IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                            ?.let { addAll(it) }
                    }
                    // Also take the URIs carried in ClipData.
                    intent.clipData?.let { clip ->
                        for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let { add(it) }
                    }
                }
                // EXTRA_TEXT comes first. The HTML extra is converted only when EXTRA_TEXT is
                // absent, and the body is empty when neither is present.
                val body = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
                    ?: intent.getStringExtra(Intent.EXTRA_HTML_TEXT)?.let { htmlToText(it) }.orEmpty()
                // Missing recipient arrays become empty lists. URIs are kept only if
                // acceptableShareUri accepts them with ownFiles, and are then deduplicated.
                SharedContent(
                    to = intent.getStringArrayExtra(Intent.EXTRA_EMAIL)?.toList().orEmpty(),
                    cc = intent.getStringArrayExtra(Intent.EXTRA_CC)?.toList().orEmpty(),
                    bcc = intent.getStringArrayExtra(Intent.EXTRA_BCC)?.toList().orEmpty(),
                    subject = intent.getStringExtra(Intent.EXTRA_SUBJECT).orEmpty(),
                    text = body,
                    uris = uris.filter { acceptableShareUri(it, ownFiles) }.distinct(),
                ).takeUnless { it.isEmpty }
            }
            else -> null
        }
    }
}

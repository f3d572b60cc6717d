package com.dordatro.quantumconnect

import android.webkit.WebView
import org.json.JSONObject

/** Drives the editor inside the web view without reloading it. */
class EditorHandle {
    /**
     * Null until a web view is attached; while null, every call below is silently dropped.
     */
    internal var view: WebView? = null

    private fun run(script: String) {
        // No result callback, so the script's return value is discarded and callers get no
        // confirmation it ran.
        view?.evaluateJavascript(script, null)
    }

    /** A formatting command: [name] plus an optional argument. */
    fun command(name: String, value: String? = null) =
        run("qcCmd(${JSONObject.quote(name)}, ${if (value == null) "null" else JSONObject.quote(value)})")

    /** Turns the current selection into a link. */
    fun link(url: String) = run("qcLink(${JSONObject.quote(url)})")

    /** Inserts a block of already-rendered HTML at the caret. */
    fun insertHtml(html: String) = run("qcInsert(${JSONObject.quote(html)})")

    /** Inserts a block of plain text at the caret. */
    fun insertText(text: String) = run("qcText(${JSONObject.quote(text)})")

    /** Gives the body focus. */
    fun focus() = run("qcFocus()")
}

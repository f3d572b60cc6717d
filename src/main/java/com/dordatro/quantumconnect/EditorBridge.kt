package com.dordatro.quantumconnect

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * Receives the rich editor's HTML and pasted text. Calls arrive through the WebView's JS interface
 * off the main thread, so they are posted onto the main thread before the callbacks run.
 */
class EditorBridge(
    private val onHtml: (String) -> Unit,
    private val onPaste: (String) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())

    /**
     * Without this annotation the page's script cannot see or call the method; the same holds for
     * pasted below.
     */
    @JavascriptInterface
    fun changed(html: String) {
        main.post { onHtml(html) }
    }

    @JavascriptInterface
    fun pasted(text: String) {
        main.post { onPaste(text) }
    }
}

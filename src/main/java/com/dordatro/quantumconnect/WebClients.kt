package com.dordatro.quantumconnect

import android.content.Intent
import android.view.GestureDetector
import android.view.MotionEvent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.State
import kotlin.math.abs

/**
 * The reader's links: a mailto: link goes to [onSend], a link to "#headers" to [onHeaders], and
 * any other link opens in the browser. Nothing is loaded inside the reader.
 */
class MailtoWebViewClient(
    private val onSend: (String) -> Unit,
    private val onHeaders: () -> Unit,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        when {
            url.startsWith("mailto:", ignoreCase = true) -> onSend(url)
            url.endsWith("#headers") -> onHeaders()
            else -> runCatching {
                view.context.startActivity(Intent(Intent.ACTION_VIEW, request.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        return true
    }
}

/** The editor page never navigates away. */
class EditorWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
}

/**
 * A horizontal fling over [view] calls [swipe] with its direction: 1 to the right, -1 to the
 * left. A page that can still scroll that way scrolls instead.
 */
class SwipeGestureListener(
    private val view: WebView,
    private val swipe: State<((Int) -> Unit)?>,
) : GestureDetector.SimpleOnGestureListener() {
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        val start = e1 ?: return false
        val dx = e2.x - start.x
        val dy = e2.y - start.y
        val far = 48 * view.resources.displayMetrics.density
        if (abs(dx) < far || abs(dx) < 2 * abs(dy)) return false
        val direction = if (dx > 0) 1 else -1
        if (view.canScrollHorizontally(-direction)) return false
        val call = swipe.value ?: return false
        call(direction)
        return true
    }
}

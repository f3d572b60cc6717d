/*
 * Wraps two Android WebViews for Compose: a locked-down reader that renders a letter's HTML and a
 * JavaScript editor that edits it. Each composable builds its WebView once in a remembered
 * factory. The update lambda reloads content only when a marker string kept in the view's tag
 * changes, so plain recomposition never reloads. Callbacks pass through rememberUpdatedState
 * holders, so the WebView always calls the newest lambda without being rebuilt. The editor's page,
 * built by editorPage, reports its innerHTML to Kotlin through a bridge named "QC". Disposal tears
 * down the editor WebView held by the handle.
 */
package com.dordatro.quantumconnect

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.GestureDetector
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Read-only letter view: remote content is blocked unless allowRemote is true, and bumping reload
 * forces a fresh, uncached load of the same page.
 */
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun LetterWebView(
    page: String,
    allowRemote: Boolean,
    reload: Int = 0,
    onMailto: (String) -> Unit,
    modifier: Modifier = Modifier,
    // Read-only view mode additions:
    handle: ReaderHandle? = null,
    onHeaders: () -> Unit = {},
    paper: String = "#FFFFFF",
    // Called with the direction of a horizontal swipe.
    onSwipe: ((Int) -> Unit)? = null,
) {
    // Keep callback references fresh without rebuilding the WebView.
    val mailto = rememberUpdatedState(onMailto)
    val headers = rememberUpdatedState(onHeaders)
    val swipe = rememberUpdatedState(onSwipe)

    // The State holders from rememberUpdatedState keep their identity across recompositions, so in
    // practice only a new paper value changes this key set.
    val factory = remember(paper, swipe, mailto, headers) {
        { ctx: Context ->
            WebView(ctx).apply {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // so paper must be a valid colour such as "#FFFFFF".
                setBackgroundColor(Color.parseColor(paper))
                // Attach a touch listener that forwards to our GestureDetector. This does not interfere with WebView scrolling or link clicks.
                val gd = GestureDetector(ctx, SwipeGestureListener(this, swipe))
                // Returning false leaves the event unconsumed, so the WebView still scrolls and
                // follows links while the detector sees every event.
                setOnTouchListener { _, event ->
                    gd.onTouchEvent(event)
                    false
                }
                settings.apply {
                    // Hardening for reading mode: JavaScript off, no file/content access,
                    // no storage, no popups, no mixed content.
                    javaScriptEnabled = false
                    allowFileAccess = false
                    allowContentAccess = false
                    domStorageEnabled = false
                    setSupportMultipleWindows(false)
                    javaScriptCanOpenWindowsAutomatically = false
                    mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    // Fit wide letters into the screen instead of forcing sideways pan.
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    // Two-finger pinch zoom only (no visible +/- buttons).
                    setSupportZoom(true)
                    setBuiltInZoomControls(true)
                    displayZoomControls = false
                    textZoom = 100
                }
                // Vertical scroll capability: ensure it's not disabled.
                isVerticalScrollBarEnabled = true

                // The lambdas read .value at call time, so they reach the latest onMailto and
                // onHeaders even though this client is created only once.
                webViewClient = MailtoWebViewClient(
                    onSend = { to -> mailto.value(to) },
                    onHeaders = { headers.value() }
                )
            }
        }
    }

    // Runs on every recomposition with these inputs; the tag check below decides whether anything
    // is actually reloaded.
    val update = remember(handle, paper, page, allowRemote, reload) {
        { view: WebView ->
            // Keep the handle pointing at the current view.
            handle?.view = view
            view.setBackgroundColor(Color.parseColor(paper))

            // For example, a page hashing to 123 with allowRemote true and reload 0 gives
            // "123:true:0"; the first load sees a null tag and always loads.
            val marker = "${page.hashCode()}:${allowRemote}:$reload"
            if (view.tag != marker) {
                val old = view.tag as? String
                // Dropping the reload suffix compares only page and flag: "123:true:0" becomes
                // "123:true", so a move to "123:true:1" counts as the same content, while a new
                // page or flag does not.
                val sameContent = old?.substringBeforeLast(':') == "${page.hashCode()}:${allowRemote}"
                view.tag = marker
                // Same letter with only the reload counter bumped: drop the cache and load afresh.
                if (sameContent) view.clearCache(false)
                view.settings.cacheMode =
                    if (sameContent) android.webkit.WebSettings.LOAD_NO_CACHE
                    else android.webkit.WebSettings.LOAD_DEFAULT
                // Both network loads and network images follow allowRemote, so with false the
                // letter shows only what is inline in the HTML.
                view.settings.blockNetworkLoads = !allowRemote
                view.settings.blockNetworkImage = !allowRemote
                view.settings.loadsImagesAutomatically = true
                // A null base URL means relative links and images in the letter have nothing to
                // resolve against.
                view.loadDataWithBaseURL(null, page, "text/html", "utf-8", null)
            }
        }
    }

    AndroidView(factory = factory, modifier = modifier, update = update)
}

/**
 * Editable letter view: a contenteditable page in a WebView whose edits come back through
 * onChange, with HtmlEditorView driving loads by version and tearing the view down on disposal.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun HtmlEditorView(
    initialHtml: String,
    version: Int,
    handle: EditorHandle,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    // Called when pasted plain text looks like HTML code. The default inserts it as text.
    onPasteCode: (String) -> Unit = { handle.insertText(it) },
) {
    val change = rememberUpdatedState(onChange)
    val pasteCode = rememberUpdatedState(onPasteCode)
    // The factory stores the new WebView in handle.view straight away, so the handle can be used
    // before the first update runs.
    val factory = remember(change, pasteCode, handle) {
        { ctx: Context ->
            WebView(ctx).apply {
                // The same colour as the html and body background set in editorPage.
                setBackgroundColor(Color.parseColor("#FBF8F2"))
                settings.apply {
                    // JavaScript ON: required for contenteditable and execCommand formatting.
                    javaScriptEnabled = true
                    allowFileAccess = false
                    allowContentAccess = false
                    // The bundled editor page needs no network at all.
                    blockNetworkLoads = true
                    blockNetworkImage = true
                    setSupportMultipleWindows(false)
                }
                // The page's script calls QC.changed and QC.pasted on this object, and its lambdas
                // read the State holders at call time.
                addJavascriptInterface(
                    EditorBridge(
                        onHtml = { html -> change.value(html) },
                        onPaste = { text -> pasteCode.value(text) },
                    ),
                    "QC"
                )
                webViewClient = EditorWebViewClient()
                handle.view = this
            }
        }
    }

    val update = remember(handle, version, initialHtml) {
        { view: WebView ->
            handle.view = view
            // Only a new version reloads: a changed initialHtml under the same version, e.g. still
            // "editor:3", is ignored and the current edits stay.
            val marker = "editor:$version"
            if (view.tag != marker) {
                // Load each document version once, not on every recomposition.
                view.tag = marker
                view.loadDataWithBaseURL(
                    null,
                    editorPage(initialHtml),
                    "text/html",
                    "utf-8",
                    null
                )
            }
        }
    }

    // Tear the WebView down when the editor leaves the composition.
    DisposableEffect(handle) {
        // Steps run in order: detach from the parent, stop loading, drop the bridge and client,
        // clear the handle, and call destroy last so nothing touches the view after it.
        onDispose {
            val view = handle.view
            if (view != null) {
                try {
                    (view.parent as? ViewGroup)?.removeView(view)
                    view.stopLoading()
                    view.clearHistory()
                    view.removeJavascriptInterface("QC")
                    view.webViewClient = WebViewClient()
                    handle.view = null
                    view.destroy()
                } catch (e: Throwable) {
                    // Rethrown on purpose so a failed teardown is not silently ignored.
                    android.util.Log.e("HtmlEditorView", "WebView teardown failed on editor disposal", e)
                    // The error is logged before it is rethrown, so the failure reaches both the
                    // log and the caller.
                    throw e
                }
            } else {
                // Nothing is torn down here, only logged, because the handle holds no view.
                android.util.Log.e("HtmlEditorView", "Editor disposed without an attached WebView — lifecycle invariant violated")
            }
        }
    }

    AndroidView(factory = factory, modifier = modifier, update = update)
}

/**
 * The bundled editor document: sanitized stored HTML inside a contenteditable div,
 * the formatting-command helpers and the link helper.
 *
 * Every command first restores the selection last captured inside the editor.
 */
private fun editorPage(html: String): String {
    // sanitizeHtml yields separate styles and body; a blank styles string adds no style element at
    // all.
    val safe = sanitizeHtml(html)
    val styleBlock = if (safe.styles.isBlank()) "" else "<style>${safe.styles}</style>"
    return buildString {
        append("<!DOCTYPE html><html><head>")
        append("<meta charset=\"utf-8\">\n")
        append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n")
        append("<style>\n")
        append("html,body{margin:0;padding:0;background:#FBF8F2;}\n")
        append("#ed{min-height:100vh;box-sizing:border-box;padding:12px 14px 80px;outline:none;color:#1C1914;\n")
        append(" font:15px/1.5 Arial,Helvetica,sans-serif;overflow-wrap:anywhere;}\n")
        // The placeholder shows only while the div has no child nodes at all; even whitespace
        // counts as content.
        append("#ed:empty:before{content:\"Write your letter\";color:#A39888;}\n")
        append("#ed img{max-width:100%;height:auto;}\n")
        append("#ed a{color:#8A5E10;}\n")
        append("#ed blockquote{margin:6px 0 6px 2px;padding-left:10px;border-left:3px solid #D5C7AE;color:#5E564C;}\n")
        append("</style></head><body>\n")
        // The style block sits inside the editable div, so it is part of the innerHTML that qcSend
        // reports back. qcLink wraps a non-empty selection in a link, or else inserts the URL as
        // link text followed by a non-breaking space.
        append("<div id=\"ed\" contenteditable=\"true\">")
        append(styleBlock)
        append(safe.body)
        append("</div>\n")
        // The script keeps the last selection range inside the editor in saved, and every qc
        // command restores it first, since focus may have moved elsewhere. It then reports
        // ed.innerHTML through QC.changed after each command, input and blur, and once at load.
        // Paste is intercepted only for plain-text clipboard data with no text/html, starting with
        // optional whitespace then "<" and containing ">": "  <b>hi</b>" goes to QC.pasted, while
        // "a<b>" pastes normally.
        append(
            """
<script>
var ed=document.getElementById('ed');
var saved=null;
document.execCommand('styleWithCSS',false,true);
document.execCommand('defaultParagraphSeparator',false,'div');
function qcSend(){QC.changed(ed.innerHTML);}
document.addEventListener('selectionchange',function(){
 var s=window.getSelection();
 if(s.rangeCount&&ed.contains(s.anchorNode)){saved=s.getRangeAt(0).cloneRange();}
});
function qcRestore(){
 ed.focus();
 if(saved){var s=window.getSelection();s.removeAllRanges();s.addRange(saved);}
}
function qcCmd(c,v){qcRestore();document.execCommand(c,false,v);qcSend();}
function qcLink(u){
 qcRestore();
 var s=window.getSelection();
 if(s&&s.toString().length>0){document.execCommand('createLink',false,u);}
 else{var a=document.createElement('a');a.href=u;a.textContent=u;
  document.execCommand('insertHTML',false,a.outerHTML+'&nbsp;');}
 qcSend();
}
function qcFocus(){ed.focus();}
function qcInsert(h){qcRestore();document.execCommand('insertHTML',false,h);qcSend();}
function qcText(t){qcRestore();document.execCommand('insertText',false,t);qcSend();}
// Plain text that starts with a tag is probably HTML code: ask the app instead of showing the tags.
ed.addEventListener('paste',function(e){
 var d=e.clipboardData;if(!d)return;
 var types=Array.prototype.slice.call(d.types||[]);
 if(types.indexOf('text/html')>=0)return;
 var t=d.getData('text/plain')||'';
 if(!/^\s*</.test(t)||t.indexOf('>')<0)return;
 e.preventDefault();
 var s=window.getSelection();
 if(s.rangeCount&&ed.contains(s.anchorNode)){saved=s.getRangeAt(0).cloneRange();}
 QC.pasted(t);
});
ed.addEventListener('input',qcSend);
ed.addEventListener('blur',qcSend);
qcSend();
</script></body></html>
            """.trimIndent()
        )
    }
}

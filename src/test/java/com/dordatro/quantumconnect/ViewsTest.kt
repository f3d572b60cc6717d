/*
 * Hosts LetterWebView, HtmlEditorView and MediaPanel in a launched activity through setContent.
 * Each view is checked through Robolectric shadows: the HTML the WebView loaded, its settings, its
 * URL-handling client, its JavaScript bridge and its media players. Views are found by a
 * depth-first search of the window. The main looper is run by hand, because Compose and the
 * shadows post their work to it.
 */
package com.dordatro.quantumconnect

import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.VideoView
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class ViewsTest : AppTest() {
    /**
     * Depth-first and self first: returns the first view of the type in pre-order, or null when
     * the tree has none.
     */
    private fun <T : View> View.find(type: Class<T>): T? =
        if (type.isInstance(this)) type.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(type) } }

    /**
     * A bare request for calling the WebView client directly: a main-frame GET with a user gesture
     * and no headers.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Runs every task now due on the main looper, so composition and view setup finish before the
     * assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun theReaderShowsTheLetterHandsOnMailtoLinksAndSwipes() {
        val a = launch().get()
        var mailto = ""
        var swiped = 0
        a.setContent {
            // The page holds a remote image while allowRemote is false, which the
            // blockNetworkImage check below expects.
            LetterWebView("<p>Hello <a href=\"mailto:jon@example.com\">Jon</a><img src=\"https://x.example/p.png\"></p>", allowRemote = false,
                onMailto = { mailto = it }, paper = PAPER_COLORS.getValue("cream"), onSwipe = { swiped = it })
        }
        idle()
        val web = a.window.decorView.find(WebView::class.java)!!
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("Hello"))
        assertTrue(web.settings.blockNetworkImage && !web.settings.javaScriptEnabled)
        val client = shadowOf(web).webViewClient
        // true means the WebView does not load the link itself; the address goes to onMailto
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:jon@example.com")))
        assertEquals("mailto:jon@example.com", mailto)
        // An https link is not opened in the reader; it leaves as an activity intent carrying that
        // URL.
        client.shouldOverrideUrlLoading(web, request("https://example.com/more"))
        assertEquals("https://example.com/more", shadowOf(app).nextStartedActivity.dataString)
        val t = SystemClock.uptimeMillis()
        // Down at x=400, then 250, then up at 60, 20 ms apart: a 340 px leftward drag, which
        // onSwipe reports as -1.
        listOf(MotionEvent.ACTION_DOWN to 400f, MotionEvent.ACTION_MOVE to 250f, MotionEvent.ACTION_UP to 60f).forEachIndexed { i, (action, x) ->
            web.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, action, x, 100f, 0))
        }
        assertEquals(-1, swiped)
    }

    @Test
    fun theEditorLoadsCleanHtmlAndReportsChanges() {
        val a = launch().get()
        val handle = EditorHandle()
        var html = ""
        a.setContent {
            // The style block must survive while the onclick attribute and the script element are
            // removed, as the assertion on the loaded page checks.
            HtmlEditorView("<style>p{color:red}</style><p onclick=\"steal()\">Dear Jon</p><script>steal()</script>", 1, handle, { html = it })
        }
        idle()
        val web = a.window.decorView.find(WebView::class.java)!!
        val page = shadowOf(web).lastLoadDataWithBaseURL.data
        assertTrue(page.contains("<style>p{color:red}</style><p>Dear Jon</p>") && !page.contains("steal"))
        assertSame(web, handle.view)
        handle.command("bold")
        // Each toolbar command reaches the page as a qcCmd call made through evaluateJavascript.
        assertEquals("qcCmd(\"bold\", null)", shadowOf(web).lastEvaluatedJavascript)
        (shadowOf(web).getJavascriptInterface("QC") as EditorBridge).changed("<p>Dear Jon,</p>")
        idle()
        assertEquals("<p>Dear Jon,</p>", html)
        // Here even an https link returns true, so the editor never navigates away from its
        // document.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("https://example.com")))
    }

    @Test
    fun theMediaPanelPlaysSoundAndVideo() {
        val a = launch().get()
        val sound = File(app.cacheDir, "song.mp3").apply { writeBytes(ByteArray(8)) }
        // The shadow player takes this file as media of 60 000 ms with no preparation delay; the
        // eight bytes only need to exist.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.path), ShadowMediaPlayer.MediaInfo(60_000, 0))
        var player: ShadowMediaPlayer? = null
        // Keeps the shadow of whichever player MediaPanel creates, so the wait below can watch its
        // state.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        var failed = false
        a.setContent { MediaPanel(sound, "song.mp3", "audio", onClose = {}, onFailed = { failed = true }) }
        waitFor(step = 10) { player?.state == ShadowMediaPlayer.State.STARTED }
        assertFalse(failed)
        val (clip, next) = listOf("clip.mp4", "next.mp4").map { File(app.cacheDir, it).apply { writeBytes(ByteArray(8)) } }
        // Held in Compose state so that assigning shown later recomposes the panel with the next
        // file.
        var shown by mutableStateOf(clip)
        a.setContent { MediaPanel(shown, shown.name, "video", onClose = {}, onFailed = { failed = true }) }
        // One task at a time: the spinner shown until the video is ready animates without end.
        fun video(path: String): VideoView? {
            // Runs up to 200 tasks and returns the VideoView showing path, or null if none appears
            // by then.
            repeat(200) { a.window.decorView.find(VideoView::class.java)?.takeIf { shadowOf(it).videoPath == path }?.let { return it }; shadowOf(Looper.getMainLooper()).runOneTask() }
            return null
        }
        val video = video(clip.path)!!
        assertFalse(video.isPlaying)
        // A portrait clip is capped at 320 dp high.
        shadowOf(video).onPreparedListener.onPrepared(object : MediaPlayer() { override fun getVideoWidth() = 1080; override fun getVideoHeight() = 1920 })
        assertTrue(video.isPlaying)
        repeat(50) { shadowOf(Looper.getMainLooper()).runOneTask() }
        // The cap is 320 dp turned into pixels, for example 640 px at density 2.
        assertTrue(video.height in 1..(320 * app.resources.displayMetrics.density).toInt())
        // Another file gets a player of its own.
        shown = next
        // A new VideoView for next.mp4 must appear once the state changes.
        assertNotNull(video(next.path))
    }
}

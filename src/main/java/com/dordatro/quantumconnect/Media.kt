package com.dordatro.quantumconnect

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import kotlinx.coroutines.delay

/* ─────────────────────────────────────────────────────────────────────────
 *   ATTACHMENT → TAP-TO-PLAY MEDIA VIEWING
 *   A received audio/video attachment gets a transport panel
 *   (play/pause, seek, elapsed/total); video additionally gets a
 *   player surface above the transport row. The panel honors
 *   lifecycle: it pauses when the app leaves the foreground instead
 *   of playing on.
 *
 *   Kind is derived from MIME type, with the file extension deciding
 *   when the MIME is blank, octet-stream, or neither audio nor video.
 * ───────────────────────────────────────────────────────────────────────── */

private val AUDIO_EXT = setOf(
    "mp3", "m4a", "aac", "wav", "ogg", "oga", "opus", "flac",
    "amr", "3ga", "mid", "midi", "wma",
)
private val VIDEO_EXT = setOf(
    "mp4", "m4v", "webm", "3gp", "3g2", "mkv", "mov", "avi", "ts",
)

/** "audio" / "video" / null for an attachment that isn't playable media. */
fun mediaKind(attachment: AttachmentMeta): String? {
    val mime = attachment.type.lowercase()
    // No dot yields an empty extension, which matches neither set; "Clip.MP4" becomes "mp4".
    val ext = attachment.name.substringAfterLast('.', "").lowercase()
    // a real audio/ or video/ MIME is trusted; a blank or octet-stream
    // MIME lets the extension decide
    if (mime.startsWith("audio/") || ((mime.isBlank() || mime == "application/octet-stream") && ext in AUDIO_EXT)) {
        return "audio"
    }
    if (mime.startsWith("video/") || ((mime.isBlank() || mime == "application/octet-stream") && ext in VIDEO_EXT)) {
        return "video"
    }
    // otherwise the extension decides alone
    return when {
        ext in AUDIO_EXT -> "audio"
        ext in VIDEO_EXT -> "video"
        else -> null
    }
}

private fun clock(ms: Int): String {
    // Integer division drops partial seconds: 3725000 ms gives "1:02:05", 65000 ms gives "1:05".
    val totalSec = ms / 1000
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/**
 * The playback panel shown for one attachment. All player state is
 * keyed on [file], so a different file gets a fresh player. Video
 * starts playing as soon as it is prepared.
 */
@Composable
fun MediaPanel(
    file: File,
    name: String,
    kind: String,          // "audio" or "video"
    onClose: () -> Unit,
    onFailed: () -> Unit,  // called when the file can't be played
) {
    // Keyed on file, so switching files resets every flag, position and duration to its starting
    // value.
    var ready by remember(file) { mutableStateOf(false) }
    var playing by remember(file) { mutableStateOf(false) }
    var position by remember(file) { mutableStateOf(0) }
    var duration by remember(file) { mutableStateOf(0) }
    // Non-null only while the slider is being dragged, so the 250 ms poll cannot yank the thumb
    // back mid-drag.
    var dragging by remember(file) { mutableStateOf<Float?>(null) }
    // Placeholder until the prepared listener reports the decoded size.
    var videoAspect by remember(file) { mutableStateOf(16f / 9f) }

    val ink = Color(0xFF1C1914)
    val soft = Color(0xFF5E564C)
    val gold = Color(0xFF8A5E10)

    // Playback wrapper for the current file: set by the audio effect or
    // the video factory, cleared when the audio player is disposed.
    var playback by remember(file) { mutableStateOf<Playback?>(null) }

    if (kind == "audio") {
        DisposableEffect(file) {
            // Declared before assignment so the ready callback can reach the player it belongs to;
            // markReady runs before the composable's ready flag flips.
            var sound: SoundPlayback? = null
            sound = SoundPlayback(
                file,
                { sound?.markReady(); ready = true },
                { playing = false },
                { onFailed() },
            )
            // Publishing the player restarts the poll loop and re-registers the lifecycle observer
            // for it.
            playback = sound
            onDispose {
                sound.release()
                // Cleared so the poll loop and lifecycle observer stop addressing the released
                // player.
                playback = null
            }
        }
    }

    // poll the player for state while it's ready
    LaunchedEffect(playback, ready) {
        // Restarts whenever playback or ready changes and is cancelled when the panel leaves
        // composition, so position lags the player by up to 250 ms.
        while (true) {
            val p = playback
            if (p != null && ready) {
                playing = p.playing
                position = p.position
                duration = p.duration
            }
            delay(250)
        }
    }

    // Lifecycle: pause the moment the app leaves the foreground. ON_STOP
    // means silence now and you resume with Play when you're back.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on playback so a new player gets a fresh observer; the old one is removed on dispose.
    DisposableEffect(lifecycle, playback) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                playback?.pause()
            }
        }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFFE9E1D1))
            .padding(bottom = 4.dp),
    ) {
        if (kind == "video") {
            // Video surface: black letterbox box, aspect set on prepare
            // from the decoded dimensions (no squash, no crop); height
            // capped so a tall portrait clip can't eat the whole screen.
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                // Keyed on file: the factory runs once per view, so a different file needs a new
                // view and player; the old view is released.
                androidx.compose.runtime.key(file) {
                    androidx.compose.ui.viewinterop.AndroidView(
                        factory = { ctx ->
                            android.widget.VideoView(ctx).apply {
                                val vp = VideoPlayback(this)
                                playback = vp
                                setOnPreparedListener { mp ->
                                    val vw = mp.videoWidth
                                    val vh = mp.videoHeight
                                    // Zero dimensions keep the previous aspect, which avoids dividing
                                    // by zero; 1920×1080 gives about 1.78.
                                    if (vw > 0 && vh > 0) videoAspect = vw.toFloat() / vh
                                    vp.ready = true
                                    ready = true
                                    // Video starts on its own once prepared; audio waits for Play.
                                    start()
                                }
                                setOnCompletionListener { playing = false }
                                // Returning true tells VideoView the error was handled, so it shows no
                                // dialog of its own.
                                setOnErrorListener { _, _, _ ->
                                    onFailed(); true
                                }
                                setVideoPath(file.path)
                            }
                        },
                        // The cap comes first, so a tall clip is narrowed to fit it, centred.
                        modifier = Modifier
                            .heightIn(max = 320.dp)
                            .aspectRatio(videoAspect)
                            .fillMaxWidth(),
                        onRelease = { it.stopPlayback() },
                    )
                }
                if (!ready) {
                    CircularProgressIndicator(
                        Modifier.size(28.dp), color = Color.White, strokeWidth = 2.dp,
                    )
                }
            }
        }

        // transport row — same vocabulary for audio and video
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, top = 2.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = {
                    val p = playback ?: return@IconButton
                    if (p.playing) p.pause() else p.play()
                    playing = !playing
                },
                enabled = ready,
            ) {
                if (playing) {
                    Icon(
                        painterResource(R.drawable.ic_pause),
                        contentDescription = "Pause",
                        tint = ink,
                    )
                } else {
                    Icon(Icons.Filled.PlayArrow, contentDescription = "Play", tint = ink)
                }
            }
            Column(Modifier.weight(1f)) {
                Text(
                    name,
                    color = ink,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Slider works in fractions 0..1: position 30000 of duration 120000 gives 0.25. A
                // zero duration yields 0f instead of dividing by zero, and an active drag wins
                // over the polled position.
                val sliderValue = dragging
                    ?: if (duration > 0) position.toFloat() / duration.toFloat() else 0f
                Slider(
                    value = sliderValue,
                    onValueChange = { dragging = it },
                    onValueChangeFinished = {
                        dragging?.let { playback?.seek((it * duration).toInt()) }
                        dragging = null
                    },
                    enabled = ready && duration > 0,
                    colors = SliderDefaults.colors(
                        thumbColor = gold,
                        activeTrackColor = gold,
                        inactiveTrackColor = Color(0xFFD5C7AE),
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 28.dp),
                )
            }
            Spacer(Modifier.width(6.dp))
            Text(
                if (ready) clock(dragging?.let { (it * duration).toInt() } ?: position) +
                    " / " + clock(duration)
                else "Loading…",
                color = soft,
                fontSize = 11.sp,
            )
            IconButton(onClick = onClose) {
                Icon(Icons.Filled.Close, contentDescription = "Close player", tint = soft)
            }
        }
    }
}

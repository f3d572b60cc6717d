/*
 * Plays an audio file through MediaPlayer as a Playback. The constructor starts asynchronous
 * preparation, and the prepared listener reports readiness and starts playback. The caller must
 * call markReady before the control methods act.
 */
package com.dordatro.quantumconnect

import android.media.AudioAttributes
import android.media.MediaPlayer
import java.io.File

/** Wraps a MediaPlayer behind the Playback interface; the source is prepared
 *  asynchronously and playback starts once it is ready. */
internal class SoundPlayback(
    file: File,
    onReady: () -> Unit,
    onEnd: () -> Unit,
    onError: () -> Unit
) : Playback {
    /**
     * Guards every Playback member: until markReady is called, they report zero or do nothing.
     */
    private var ready = false
    val player = MediaPlayer()
    fun markReady() { ready = true }

    init {
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                .build()
        )
        player.setOnPreparedListener { onReady(); player.start() }
        player.setOnCompletionListener { onEnd() }
        // Returning true marks the error as handled, so the completion listener does not also
        // fire.
        player.setOnErrorListener { _, _, _ -> onError(); true }
        try {
            player.setDataSource(file.path)
            player.prepareAsync()
        } catch (e: Exception) {
            // A bad path or unsupported source is reported through onError instead of throwing
            // from the constructor.
            onError()
        }
    }

    override val playing: Boolean get() = ready && player.isPlaying
    override val position: Int get() = if (ready) player.currentPosition else 0
    override val duration: Int get() = if (ready) player.duration.coerceAtLeast(0) else 0
    override fun play() { if (ready) player.start() }
    override fun pause() { if (ready && player.isPlaying) player.pause() }
    override fun seek(ms: Int) { if (ready) player.seekTo(ms) }
    fun release() { try { player.release() } catch (_: Exception) { } }
}

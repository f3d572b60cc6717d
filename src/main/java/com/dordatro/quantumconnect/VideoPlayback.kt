/*
 * Adapts a VideoView to Playback; all controls stay inert until the owner sets ready.
 */
package com.dordatro.quantumconnect

import android.widget.VideoView

/** Wraps a VideoView behind the Playback interface. */
internal class VideoPlayback(val view: VideoView) : Playback {
    var ready = false
    override val playing: Boolean get() = ready && view.isPlaying
    override val position: Int get() = if (ready) view.currentPosition else 0
    /**
     * A negative duration, reported while the length is unknown, is clamped to zero.
     */
    override val duration: Int get() = if (ready) view.duration.coerceAtLeast(0) else 0
    override fun play() { if (ready) view.start() }
    override fun pause() { if (ready && view.isPlaying) view.pause() }
    override fun seek(ms: Int) { if (ready) view.seekTo(ms) }
}

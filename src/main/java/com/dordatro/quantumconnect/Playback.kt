/*
 * Declares play, pause and seek controls, plus read-only playing state, position and duration.
 */
package com.dordatro.quantumconnect

interface Playback {
    val playing: Boolean
    val position: Int
    val duration: Int
    fun play()
    fun pause()
    fun seek(ms: Int)
}

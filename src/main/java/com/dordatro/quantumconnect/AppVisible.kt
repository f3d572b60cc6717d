package com.dordatro.quantumconnect

/**
 * Whether the app's window is currently on screen.
 */
object AppVisible {
    /**
     * Volatile, so a change made on one thread is seen by readers on others.
     */
    @Volatile var shown: Boolean = false
}

package com.dordatro.quantumconnect

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The hand-off point for shared content. Observable, so a share that arrives
 * while the app is already running updates the open screen instead of being lost.
 */
object ShareInbox {
    /**
     * Holds one share at a time; a new share replaces one not yet taken.
     */
    var pending: SharedContent? by mutableStateOf(null)
}

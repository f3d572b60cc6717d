/*
 * Groups remote folders and pulled letters with two optional string-keyed maps of Boolean pairs,
 * both empty by default.
 */
package com.dordatro.quantumconnect

data class PullResult(
    val folders: List<RemoteBox>,
    val letters: List<PulledLetter>,
    val flags: Map<String, Pair<Boolean, Boolean>> = emptyMap(),
    val marks: Map<String, Pair<Boolean, Boolean>> = emptyMap(),
)

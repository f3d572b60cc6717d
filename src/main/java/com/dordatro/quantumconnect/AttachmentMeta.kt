package com.dordatro.quantumconnect

/**
 * Everything known about an attachment that is NOT its bytes. With the defaults,
 * an entry carries just `{name, size, type}`.
 */
data class AttachmentMeta(
    val name: String,
    val size: Int,
    val type: String,
    val part: String = "",
    val localPath: String = "",
    val fromLetter: String = "", // which letter carries it
)

package com.dordatro.quantumconnect

/**
 * Seals account passwords for storage and opens them again for use.
 */
interface SecretCodec {
    /** Seal a password for storage. */
    fun seal(plain: String): String

    /** Recover a stored password for use. */
    fun open(stored: String): String
}

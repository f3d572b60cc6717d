/*
 * Stores secrets as given: seal and open both return their input unchanged.
 */
package com.dordatro.quantumconnect

internal object PlainSecrets : SecretCodec {
    override fun seal(plain: String): String = plain
    override fun open(stored: String): String = stored
}

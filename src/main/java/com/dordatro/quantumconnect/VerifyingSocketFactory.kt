/*
 * Provides an SSLSocketFactory whose every socket, whether opened from a host name or an address,
 * is handed to SecureSockets.layer together with the verify flag and the base factory. Cipher
 * suite queries pass straight through to base.
 */
package com.dordatro.quantumconnect

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocketFactory

/** SSLSocketFactory wrapper: each socket it creates is layered through
 *  SecureSockets with the given [verify] flag and [base] factory. */
internal class VerifyingSocketFactory(
    private val base: SSLSocketFactory,
    private val verify: Boolean
) : SSLSocketFactory() {
    override fun getDefaultCipherSuites(): Array<String> = base.defaultCipherSuites
    override fun getSupportedCipherSuites(): Array<String> = base.supportedCipherSuites

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        SecureSockets.layer(s, host, port, verify, base)

    /**
     * A plain Socket connects immediately, so the TCP connection exists before layering.
     */
    override fun createSocket(host: String, port: Int): Socket =
        SecureSockets.layer(Socket(host, port), host, port, verify, base)

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        SecureSockets.layer(Socket(host, port, localHost, localPort), host, port, verify, base)

    /**
     * hostName may trigger a reverse lookup when the address was built without a name, and that
     * name is what layer receives.
     */
    override fun createSocket(host: InetAddress, port: Int): Socket =
        SecureSockets.layer(Socket(host, port), host.hostName, port, verify, base)

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        SecureSockets.layer(Socket(address, port, localAddress, localPort), address.hostName, port, verify, base)
}

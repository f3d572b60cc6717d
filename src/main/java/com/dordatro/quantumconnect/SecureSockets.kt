package com.dordatro.quantumconnect

import java.net.Socket
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Layers TLS over an already connected socket.
 *
 * Certificate validation is the platform's, unchanged. When the caller asked to
 * verify, the host name is also checked against the finished session, and a
 * certificate that does not cover the host is refused.
 */
object SecureSockets {

    /**
     * Anything made only of digits and dots, or only of hex digits and colons, is taken as an
     * address literal and gets no server name.
     */
    private val IP = Regex("^[0-9.]+$|^[0-9a-fA-F:]+$")

    /**
     * Wraps `plain` and completes the handshake before returning.
     *
     * Blocking. Call from an I/O thread.
     */
    fun layer(
        plain: Socket,
        host: String,
        port: Int,
        verify: Boolean,
        base: SSLSocketFactory? = null,
    ): SSLSocket {
        val factory = base ?: SSLSocketFactory.getDefault() as SSLSocketFactory
        // The last argument makes closing the TLS socket also close `plain`.
        val tls = factory.createSocket(plain, host, port, true) as SSLSocket
        // Server name indication only for host names, not for IP address literals.
        if (!IP.matches(host)) {
            try {
                // The socket hands out a copy of its parameters, so the changed copy has to be
                // assigned back to take effect.
                tls.sslParameters = tls.sslParameters.apply {
                    serverNames = listOf(SNIHostName(host))
                }
            } catch (e: Exception) { /* naming is best-effort */ }
        }
        // The session holds the peer's certificates only after the handshake. Platform chain
        // validation failures throw here, whether or not `verify` is set.
        tls.startHandshake()
        if (verify && !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, tls.session)) {
            // A failure while closing is dropped so that the host name error is the one the caller
            // sees.
            try { tls.close() } catch (e: Exception) { }
            throw SSLPeerUnverifiedException(
                "The server's certificate is not for $host.",
            )
        }
        return tls
    }

    /**
     * Validates `chain` against the platform's trusted roots by hand.
     */
    fun checkTrust(chain: List<X509Certificate>) {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null key store makes the factory use the platform's default trusted roots.
        tmf.init(null as KeyStore?)
        // Throws NoSuchElementException if the platform offers no X509TrustManager.
        val tm = tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
        // An EC leaf key gives "ECDHE_ECDSA"; any other key, or an empty chain, gives "ECDHE_RSA".
        val algo = if (chain.firstOrNull()?.publicKey?.algorithm == "EC") "ECDHE_ECDSA" else "ECDHE_RSA"
        tm.checkServerTrusted(chain.toTypedArray(), algo)
    }
}

package com.dordatro.quantumconnect

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket

/**
 * Step-by-step reachability test for one server, writing one log line per step.
 * It reports DNS, the TCP connection, the TLS handshake (so a certificate or
 * protocol problem shows its exact reason), the server's greeting, and a
 * mismatch between the selected security and what the port expects.
 */
object ServerProbe {

    /**
     * Never throws: every failure ends as a log line, and the one connection it opens is closed
     * before returning.
     */
    fun run(
        context: Context,
        account: Account,
        label: String,
        host: String,
        port: Int,
        security: String,
    ) {
        /** Writes one line of this probe's result to the account's work log. */
        val log: (String) -> Unit = { ConnectionLog.line(context, account, "$label  $it") }

        if (host.isBlank()) {
            log("✗ no server name set")
            return
        }

        // A stray space inside `host` is a plausible copy mistake; surface it so
        // the user can correct the stored value.
        if (host != host.trim() || host.contains(' ')) {
            log("⚠ the server name has spaces in it: \"$host\"")
        }

        var addrs: Array<InetAddress>? = null
        try {
            val t = System.nanoTime()
            addrs = InetAddress.getAllByName(host.trim())
            log("✓ DNS: $host → " + addrs.joinToString { it.hostAddress ?: "?" } + " (${ms(t)} ms)")
        } catch (e: Exception) {
            log("✗ DNS: cannot find " + host + " (" + e.message + "). Check the spelling or the phone's internet.")
            return
        }
        // If lookup returned no address, the probe stops without a TCP step.
        if (addrs.isNullOrEmpty()) return

        var plain: Socket? = null
        var conn: Socket? = null
        try {
            val ct = System.nanoTime()
            plain = Socket()
            // Connects by name again rather than to one of `addrs`; 15 s connect timeout.
            plain.connect(InetSocketAddress(host.trim(), port), 15000)
            // The read timeout keeps `readLine` from waiting forever on a server that never
            // greets.
            plain.soTimeout = 15000
            // `conn` always points at the outermost socket, so the `finally` closes the TLS layer
            // when one was added.
            conn = plain
            log("✓ TCP: connected to port $port (${ms(ct)} ms)")

            if (security == "ssl") {
                val st = SecureSockets.layer(plain, host.trim(), port, false)
                conn = st
                describeTls(log, host.trim(), st)
            }

            val reader = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192)
            // Null means the server closed before sending a line; it is logged as an empty
            // greeting.
            val greeting = reader.readLine() ?: ""
            log("✓ server says: " + greeting.take(200))

            // The port warnings sit after the greeting, so they appear only when the exchange got
            // that far.
            val implicit = setOf(993, 995, 465)
            val starttls = setOf(143, 110, 587, 25)
            if (security != "ssl" && port in implicit) {
                log("⚠ port $port normally needs SSL/TLS, but the security is set to ${if (security == "starttls") "STARTTLS" else "None"}.")
            }
            if (security == "ssl" && port in starttls) {
                log("⚠ port $port normally uses STARTTLS or no security, but SSL/TLS is selected.")
            }
        } catch (e: Exception) {
            log("✗ ${e.javaClass.simpleName}: ${e.message}")
            if (security == "ssl") {
                log("   If the other app works with these settings, send this log; the line above shows where TLS stopped.")
            }
        } finally {
            try { conn?.close() } catch (_: Exception) {}
        }
    }

    /**
     * Reports the negotiated protocol (e.g. TLS 1.3), the certificate it was
     * issued for (so a host/domain mismatch is visible), its issuer and expiry,
     * and what Android makes of the chain.
     */
    private fun describeTls(log: (String) -> Unit, host: String, sock: SSLSocket) {
        val s = sock.session
        log("✓ TLS: ${s.protocol}, ${s.cipherSuite}")
        var chain: List<X509Certificate> = emptyList()
        try {
            // `peerCertificates` throws when the peer is unverified; the chain then stays empty.
            chain = s.peerCertificates.filterIsInstance<X509Certificate>()
        } catch (_: SSLPeerUnverifiedException) {
            // The peer presented no certificate.
        }
        val leaf = chain.firstOrNull()
        if (leaf != null) {
            log("   certificate for: ${leaf.subjectX500Principal.name}")
            val san = try {
                // Each SAN entry is a [type, value] pair; index 1 is the name.
                leaf.subjectAlternativeNames?.mapNotNull { it.getOrNull(1)?.toString() } ?: emptyList()
            } catch (_: Exception) { emptyList() }
            if (san.isNotEmpty()) log("   also valid for: " + san.take(12).joinToString())
            log("   issued by: ${leaf.issuerX500Principal.name}")
            log("   valid until: ${leaf.notAfter}")
            // Compared against the phone's clock, so a wrong device date can report expiry.
            if (leaf.notAfter.before(Date())) log("✗ the certificate has expired")
        }
        log("   chain length: ${chain.size}")

        try {
            SecureSockets.checkTrust(chain)
            log("✓ Android trusts the certificate")
        } catch (e: Exception) {
            log("✗ Android does not trust this certificate: ${e.message}")
        }

        // The hostname check runs whatever the trust result, so both problems can show in one
        // probe.
        val verifier = HttpsURLConnection.getDefaultHostnameVerifier()
        val matches = verifier.verify(host, s)
        log(
            if (matches) "✓ certificate matches $host"
            else "✗ certificate does NOT match $host",
        )
    }

    /**
     * Whole milliseconds, truncated: 2_600_000 ns gives 2.
     */
    private fun ms(start: Long) = (System.nanoTime() - start) / 1_000_000
}

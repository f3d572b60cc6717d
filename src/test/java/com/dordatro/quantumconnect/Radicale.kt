/*
 * Runs an external `radicale` process as a CalDAV server for tests, using a config written into a
 * temporary home directory. The constructor blocks until the port accepts connections.
 * Authentication is off and rights are owner_only, so any user name signs in but sees only its own
 * collections. send makes one basic-auth request; close stops the process and deletes the home
 * directory.
 */
package com.dordatro.quantumconnect

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Debian's Radicale as the CalDAV server, on a free loopback port, any user signing in. */
class Radicale : AutoCloseable {
    /**
     * A free port is chosen by binding port 0 and closing the socket straight away.
     */
    val port = ServerSocket(0).use { it.localPort }
    private val home = Files.createTempDirectory("radicale").toFile()
    private val process: Process
    private val http = OkHttpClient()

    init {
        val config = File(home, "config").apply {
            writeText("[server]\nhosts = 127.0.0.1:$port\n[auth]\ntype = none\n[rights]\ntype = owner_only\n" +
                "[storage]\nfilesystem_folder = ${home.path}/collections\n[logging]\nlevel = warning\n")
        }
        process = ProcessBuilder("radicale", "--config", config.path).redirectErrorStream(true)
            .redirectOutput(File(home, "log")).start()
        // Waits up to 20 seconds, trying every 100 ms; when time runs out, the check fails with
        // Radicale's log in its message.
        val until = System.currentTimeMillis() + 20_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < until) { "Radicale did not start: " + File(home, "log").readText() }
            Thread.sleep(100)
        }
    }

    /** Sends one request as [user]; gives the status code and body. */
    fun send(method: String, path: String, body: String? = null, user: String = "ann"): Pair<Int, String> =
        http.newCall(Request.Builder().url("http://127.0.0.1:$port/$path").header("Authorization", Credentials.basic(user, "pw"))
            .method(method, body?.toRequestBody()).build()).execute().use { it.code to it.body!!.string() }

    override fun close() {
        process.destroy()
        home.deleteRecursively()
    }
}

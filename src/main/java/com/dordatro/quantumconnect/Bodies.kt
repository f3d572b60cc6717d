package com.dordatro.quantumconnect

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The opening kept beside a letter — enough for the preview lines on its card. */
const val PREVIEW_CHARS = 2000

/**
 * Keeps whole message bodies out of the saved inbox list.
 *
 * Each letter's full content goes to a small file of its own, and the saved summary
 * keeps only its opening lines; the opened letter reads the rest from the file.
 */
object Bodies {

    @Volatile
    private var dir: File? = null

    /**
     * Holds the newest queued body per id until it is on disk, so full() sees it before the write
     * lands.
     */
    private val waiting = ConcurrentHashMap<String, LetterBody>()

    // One thread for every save, so the writes run in order.
    private val writer: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "letter-bodies").apply { isDaemon = true } }

    fun init(context: Context) {
        // Only the first call sets the folder; a later useDir still replaces it.
        if (dir == null) useDir(File(context.applicationContext.filesDir, "bodies"))
    }

    /** Uses [folder] for the body files, creating it if needed. */
    fun useDir(folder: File) {
        folder.mkdirs()
        dir = folder
    }

    /** Larger than the few lines kept beside it, and not already saved away. */
    fun needsMoving(letter: Letter): Boolean =
        !letter.bodyKept && (letter.html.isNotEmpty() || letter.text.length > PREVIEW_CHARS)

    /**
     * A letter carrying its full content, as the inbox list should keep it: a body too big
     * to keep beside the few lines every letter gets is set aside and a preview is returned
     * in its place.
     *
     * [now] writes the file before returning instead of queueing it.
     */
    fun stash(letter: Letter, now: Boolean = false): Letter {
        if (!needsMoving(letter)) return letter
        // With no folder set, the letter keeps its whole body in the list.
        val folder = dir ?: return letter
        val body = LetterBody(letter.text, letter.html)
        if (now) {
            // Runs on the caller's thread, so a write failure is thrown to the caller. An older
            // body still queued is dropped first, so neither full() nor the writer brings it back.
            waiting.remove(letter.id)
            write(folder, letter.id, body)
        } else {
            waiting[letter.id] = body
            writer.execute {
                // Read at run time, so a body replaced by a later stash is written in its newest
                // form.
                val latest = waiting[letter.id] ?: return@execute
                try {
                    write(folder, letter.id, latest)
                    // Two-argument remove drops the entry only if no newer body arrived meanwhile.
                    waiting.remove(letter.id, latest)
                } catch (_: Throwable) {
                    // A failed write must not take down the writer thread.
                }
            }
        }
        return letter.copy(text = preview(letter.text), html = "", bodyKept = true)
    }

    /** The letter with its content restored, wherever it is waiting. */
    fun full(letter: Letter): Letter {
        if (!letter.bodyKept) return letter
        val body = waiting[letter.id] ?: read(letter.id) ?: return letter
        return letter.copy(text = body.text, html = body.html)
    }

    fun read(id: String): LetterBody? {
        val folder = dir ?: return null
        return try {
            val file = fileFor(folder, id)
            if (!file.exists()) return null
            val o = JSONObject(file.readText())
            LetterBody(o.optString("text"), o.optString("html"))
        } catch (_: Exception) {
            null
        }
    }

    /** Deletes, on the writer thread, the body files of letters not in [keepIds]. */
    fun sweep(keepIds: Collection<String>) {
        val folder = dir ?: return
        // Compared by file name, since ids reach disk only through fileFor.
        val keep = HashSet<String>()
        for (id in keepIds) {
            keep.add(fileFor(folder, id).name)
        }
        writer.execute {
            try {
                folder.listFiles()?.forEach { f ->
                    if (f.name !in keep && f.name.removeSuffix(".tmp") !in keep) f.delete()
                }
            } catch (_: Exception) {
            }
        }
    }

    /** Blocks until everything queued has been written. */
    fun settle() {
        // The writer runs tasks in order, so this empty task finishing means all earlier ones
        // have.
        writer.submit {}.get()
    }

    private fun write(folder: File, id: String, body: LetterBody) {
        val file = fileFor(folder, id)
        val tmp = File(file.path + ".tmp")
        tmp.writeText(JSONObject().put("text", body.text).put("html", body.html).toString())
        // Write to a temp file and rename it, so the file is whole or absent.
        if (!tmp.renameTo(file)) {
            // If the rename fails, drop the old file and retry; failing that, copy the contents
            // over.
            file.delete()
            if (!tmp.renameTo(file)) {
                file.writeText(tmp.readText())
                tmp.delete()
            }
        }
    }

    // The id used directly could carry any character; keep names boring.
    private fun fileFor(folder: File, id: String): File {
        // Example: "a/b" becomes "a_b-" plus the hex hash, so ids that clean to the same text
        // usually still differ.
        val safe = id.replace(Regex("[^A-Za-z0-9_-]"), "_").take(60)
        return File(folder, "$safe-${Integer.toHexString(id.hashCode())}.json")
    }

    fun preview(text: String): String =
        if (text.length <= PREVIEW_CHARS) text else text.take(PREVIEW_CHARS)
}

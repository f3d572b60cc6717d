/*
 * Orders mail folders by an integer key taken from a caller-supplied map of ranks per role.
 */
package com.dordatro.quantumconnect

import com.sun.mail.imap.IMAPFolder
import javax.mail.Folder
import kotlin.comparisons.compareValues

class RankComparator(private val rank: Map<String, Int>) : Comparator<Folder> {
    override fun compare(a: Folder, b: Folder): Int {
        fun key(f: Folder): Int {
            // Folders flagged with the IMAP \All attribute sort after ranked ones
            val isAll = runCatching {
                (f as? IMAPFolder)?.attributes?.any { it.equals("\\All", ignoreCase = true) } == true
            }.getOrElse { false }
            if (isAll) return 99
            val role = roleFrom(f.name ?: f.fullName)
            // Roles missing from the map get 10, so with rank {"inbox": 0}, inbox sorts before
            // unranked folders, and \All folders (99) come after both.
            return rank[role] ?: 10
        }
        return compareValues(key(a), key(b))
    }
}

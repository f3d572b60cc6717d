package com.dordatro.quantumconnect

import java.time.Instant

/**
 * True when an account's last sync finished within [withinMs] of [now], so a
 * background check due now safely skips it. An unparseable or absent stamp is NOT
 * recent, so the account gets checked. Compares the stamp's epoch so "…Z" and
 * "+00:00" forms are both handled.
 *
 * The `>= 0` lower bound is deliberate: a "future" stamp does not count as recent,
 * so a drifted clock can never wedge an account out of the loop.
 */
fun recentlyChecked(account: Account, now: Long = System.currentTimeMillis(), withinMs: Long = 3 * 60_000L): Boolean {
    // Any parse failure, including an empty stamp, becomes null and returns false.
    val then = runCatching { Instant.parse(account.lastSync).toEpochMilli() }
        .getOrNull() ?: return false
    val age = now - then
    // Example: now 1_000_000 and then 900_000 gives age 100_000, under 180_000, so recent.
    return age >= 0 && age < withinMs
}

@file:JvmName("ClockKt")

package com.dordatro.quantumconnect

/** Time notation choices: stored value to label. */
val TIME_FORMATS = listOf("12" to "12-hour (AM/PM)", "24" to "24-hour")

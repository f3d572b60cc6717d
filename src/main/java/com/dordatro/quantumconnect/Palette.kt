package com.dordatro.quantumconnect

import android.content.res.Configuration
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds the active theme's palette; starts with the dark palette. */
object Palette {
    internal var current: AppPalette by mutableStateOf(DarkPalette)

    /** Resolve the effective palette for a theme choice at a given configuration (system or forced). */
    fun choose(theme: String, configuration: Configuration) {
        val systemDark = (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        val dark = when (theme) {
            "light" -> false
            "dark" -> true
            else -> systemDark // system
        }
        current = if (dark) DarkPalette else LightPalette
    }
}

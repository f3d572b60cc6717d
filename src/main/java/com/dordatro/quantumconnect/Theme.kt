/*
 * Defines the dark and light colour palettes and the list of selectable theme modes.
 */
package com.dordatro.quantumconnect

import androidx.compose.ui.graphics.Color

// Theme palettes, in AppPalette's parameter order.
internal val DarkPalette = AppPalette(
    Color(0xFF121A16), Color(0xFF1B2822), Color(0xFF24332B), Color(0xFF2C4237), Color(0xFFF3EDE2),
    Color(0xFFB7C4BB), Color(0xFFC4A15A), Color(0xFF1C1914), Color(0xFFE07A52), Color(0xFF33473C),
)

/**
 * Uses the same slot order as DarkPalette, so each colour takes the same role as its dark
 * counterpart.
 */
internal val LightPalette = AppPalette(
    Color(0xFFF4F6F2), Color(0xFFFFFFFF), Color(0xFFE4EBE3), Color(0xFFD3DCD2), Color(0xFF1B2822),
    Color(0xFF55665C), Color(0xFF7E5F1C), Color(0xFFFFFFFF), Color(0xFFB0401F), Color(0xFFDCE8D8),
)

/**
 * Each pair holds a key and its display label.
 */
val THEME_OPTIONS = listOf("system" to "System", "light" to "Light", "dark" to "Dark")

package com.dordatro.quantumconnect

import androidx.compose.ui.graphics.Color

/** The fixed slots each colour theme fills in. */
internal data class AppPalette(
    val background: Color,   // window behind everything
    val bar: Color,          // bars and the panel their dialogs sit on
    val raised: Color,       // cards, fields, swatches
    val line: Color,         // borders and dividers
    val text: Color,
    val muted: Color,
    val accent: Color,       // the one colour calls to action
    val onAccent: Color,     // text on the accent
    val danger: Color,
    val picked: Color,       // selection borders
)

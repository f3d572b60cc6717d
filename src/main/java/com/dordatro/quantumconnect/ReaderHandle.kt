/*
 * Holds one replaceable WebView reference, visible only within this module.
 */
package com.dordatro.quantumconnect

import android.webkit.WebView

class ReaderHandle {
    /**
     * Starts null, so callers must check it before use.
     */
    internal var view: WebView? = null
}

package com.dordatro.quantumconnect

import android.app.Application

/** Installs the crash report handler when the app starts. */
class QuantumConnectApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Installed at startup so crashes in any later code are caught.
        CrashReport.install(this)
    }
}

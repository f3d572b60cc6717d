package com.dordatro.quantumconnect

// OAuth endpoints and client settings for Google sign-in.
object GoogleConfig {
    const val AUTH = "https://accounts.google.com/o/oauth2/v2/auth"
    const val TOKEN = "https://oauth2.googleapis.com/token"
    const val CLIENT_ID = ""
    const val CLIENT_SECRET = ""
    /**
     * OAuth scopes are space-separated; calendar grants read and write access.
     */
    const val SCOPES = "https://www.googleapis.com/auth/calendar openid email"
}

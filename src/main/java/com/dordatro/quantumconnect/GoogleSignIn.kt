/*
 * Carries a sign-in outcome as email, refresh token and error, each defaulting to empty.
 */
package com.dordatro.quantumconnect

data class GoogleSignIn(val email: String = "", val refreshToken: String = "", val error: String = "")

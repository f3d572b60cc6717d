package com.dordatro.quantumconnect

import java.io.IOException

/** Google sign-in failure; [code] is a machine-readable error code, empty when unknown. */
class GoogleSignInException(message: String, val code: String = "") : IOException(message)

package com.dordatro.quantumconnect

import java.io.IOException

/** The server is keeping the door shut (401/403): sign in to it first. */
class CalendarAuthException(message: String) : IOException(message)

package com.dordatro.quantumconnect

import java.io.IOException

/**
 * The server answered with a problem other than 401/403, or sent something
 * that isn't a calendar. The message is user language.
 */
class CalendarServerException(message: String, val code: Int = 0) : IOException(message)

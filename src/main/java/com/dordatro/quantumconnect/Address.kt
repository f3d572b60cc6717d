package com.dordatro.quantumconnect

/** A person on a To- or Cc-line. */
data class Address(val name: String = "", val email: String = "")

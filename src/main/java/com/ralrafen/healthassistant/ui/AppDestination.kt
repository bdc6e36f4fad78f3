package com.ralrafen.healthassistant.ui

/** The two screens of the shell's bottom bar. */
enum class AppDestination { TODAY, SYNC }

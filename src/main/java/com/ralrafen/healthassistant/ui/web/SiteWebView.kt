package com.ralrafen.healthassistant.ui.web

/** Marker appended to the WebView's User-Agent. */
const val APP_USER_AGENT_MARKER = "HealthAIApp/1"

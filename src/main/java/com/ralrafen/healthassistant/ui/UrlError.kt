/*
 * Two URL error kinds: an insecure plain-HTTP address, or an invalid one.
 */
package com.ralrafen.healthassistant.ui

enum class UrlError { INSECURE_HTTP, INVALID }

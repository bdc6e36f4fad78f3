package com.ralrafen.healthassistant.config

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private val Context.appDataStore: DataStore<Preferences> by preferencesDataStore(name = "health_assistant")

/**
 * The app's single Preferences DataStore. Only one instance may open the file in a process, so
 * every repository takes this one.
 */
fun Context.getDataStore(): DataStore<Preferences> = appDataStore

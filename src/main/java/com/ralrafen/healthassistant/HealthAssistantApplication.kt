package com.ralrafen.healthassistant

import android.app.Application
import com.ralrafen.healthassistant.di.AppContainer

/**
 * Application entry point. Owns the [AppContainer] manual-DI root so that
 * Activities/ViewModels can resolve their dependencies at the edge of the
 * object graph.
 */
class HealthAssistantApplication : Application() {

    /** The application-wide DI container. Lazily built once. */
    val appContainer: AppContainer by lazy { AppContainer(this) }
}

/*
 * Wiring of the stand-ins into every Robolectric run: before each test's application is made, a
 * fresh Health Connect provider, an empty Android Keystore, and the server's certificate trusted.
 * Robolectric finds this plugin through
 * src/test/resources/META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
package com.ralrafen.healthassistant.stubs

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class StandInsPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        HealthConnectStandIn.reset()
        AndroidKeyStoreStandIn.install()
        ServerStandIn.install()
    }
}

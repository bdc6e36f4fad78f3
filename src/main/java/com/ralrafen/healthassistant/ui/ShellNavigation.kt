package com.ralrafen.healthassistant.ui

// Shell navigation policy as pure functions: an incomplete setup always opens
// on Sync.
object ShellNavigation {

    /**
     * Both a configured token and granted permissions are required. Either one missing sends the
     * user to SYNC.
     */
    fun isSetupComplete(state: MainUiState): Boolean =
        state.hasTokenConfigured && state.hasPermissions

    fun startDestination(state: MainUiState): AppDestination =
        if (isSetupComplete(state)) AppDestination.TODAY else AppDestination.SYNC
}

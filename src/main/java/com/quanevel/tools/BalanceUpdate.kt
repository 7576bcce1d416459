package com.quanevel.tools

import androidx.datastore.preferences.core.MutablePreferences

// Writes the new balance into the preferences
class BalanceUpdate(private val newBalance: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Replaces the stored balance outright; the old value is not read or added to.
        prefs[SettingsDataStore.KEY_BALANCE] = newBalance
    }
}

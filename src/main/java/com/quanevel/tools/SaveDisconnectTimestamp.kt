/*
 * Records the last disconnect time, overwriting any earlier timestamp.
 */
package com.quanevel.tools

import androidx.datastore.preferences.core.MutablePreferences

fun saveDisconnectTimestamp(prefs: MutablePreferences, timestamp: Long) {
    prefs[SettingsDataStore.LAST_DISCONNECT_TIMESTAMP] = timestamp
}

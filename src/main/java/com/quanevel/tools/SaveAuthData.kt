/*
 * Writes player id, token, nickname and registration timestamp into the given mutable preferences.
 */
package com.quanevel.tools

import androidx.datastore.preferences.core.MutablePreferences

fun saveAuthData(prefs: MutablePreferences, id: Int, token: String, name: String, timestamp: Long) {
    prefs[SettingsDataStore.PLAYER_ID_KEY] = id
    prefs[SettingsDataStore.PLAYER_TOKEN_KEY] = token
    // setNickname writes this same key.
    prefs[SettingsDataStore.KEY_NICKNAME] = name
    prefs[SettingsDataStore.REGISTER_TIMESTAMP] = timestamp
}

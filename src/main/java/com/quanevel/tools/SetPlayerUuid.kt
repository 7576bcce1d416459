/*
 * Stores the player UUID string as given, without checking its format.
 */
package com.quanevel.tools

import androidx.datastore.preferences.core.MutablePreferences

fun setPlayerUuid(preferences: MutablePreferences, uuid: String) {
	preferences[SettingsDataStore.PLAYER_UUID_KEY] = uuid
}

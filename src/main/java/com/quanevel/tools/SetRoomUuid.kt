/*
 * Stores the room UUID string as given, without checking its format.
 */
package com.quanevel.tools

import androidx.datastore.preferences.core.MutablePreferences

fun setRoomUuid(preferences: MutablePreferences, uuid: String) {
	preferences[SettingsDataStore.ROOM_UUID_KEY] = uuid
}

/*
 * Overwrites the nickname key that saveAuthData also writes.
 */
package com.quanevel.tools

import androidx.datastore.preferences.core.MutablePreferences

fun setNickname(prefs: MutablePreferences, name: String) {
    prefs[SettingsDataStore.KEY_NICKNAME] = name
}

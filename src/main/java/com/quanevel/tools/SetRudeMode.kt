/*
 * Stores the rude-mode flag in the given mutable preferences.
 */
package com.quanevel.tools

import androidx.datastore.preferences.core.MutablePreferences

fun setRudeMode(prefs: MutablePreferences, enabled: Boolean) {
    prefs[SettingsDataStore.KEY_RUDE_MODE] = enabled
}

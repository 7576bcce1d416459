/*
 * Stores the custom-theme Boolean in the given mutable preferences.
 */
package com.quanevel.tools

import androidx.datastore.preferences.core.MutablePreferences

fun setCustomTheme(preferences: MutablePreferences, isCustom: Boolean) {
    preferences[SettingsDataStore.CUSTOM_THEME_KEY] = isCustom
}

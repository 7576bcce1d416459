/*
 * Writes the dark-theme flag that InitialDarkThemeCollector reads back as a Boolean.
 */
package com.quanevel.tools

import androidx.datastore.preferences.core.MutablePreferences

fun setDarkTheme(prefs: MutablePreferences, enabled: Boolean) {
    prefs[SettingsDataStore.KEY_DARK_THEME] = enabled
}

/*
 * Saves the dark-theme choice to the settings store.
 */
package com.quanevel.screens

import com.quanevel.tools.SettingsDataStore

suspend fun setDarkTheme(
    dataStore: SettingsDataStore,
    new: Boolean
) {
    dataStore.setDarkTheme(new)
}

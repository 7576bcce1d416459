package com.quanevel.tools

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The one preferences store of the app; every SettingsDataStore reads and writes it.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

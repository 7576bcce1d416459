/*
 * Saves the inverse of the observed custom-theme flag to the store, then vibrates.
 */
package com.quanevel.screens

import android.content.Context
import androidx.compose.runtime.State
import com.quanevel.tools.SettingsDataStore
import com.quanevel.tools.utils.vibrate

suspend fun toggleCustomTheme(
    dataStore: SettingsDataStore,
    context: Context,
    isCustomTheme: State<Boolean>
): Unit {
    val new = !isCustomTheme.value
    dataStore.setCustomTheme(new)
    vibrate(context)
}

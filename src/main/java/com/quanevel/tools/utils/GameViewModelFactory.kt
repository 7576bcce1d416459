/*
 * Lets a ViewModelProvider create GameViewModel with a SettingsDataStore handed in, because that
 * ViewModel's constructor requires the store.
 */
package com.quanevel.tools.utils

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.quanevel.network.handling.GameViewModel
import com.quanevel.tools.SettingsDataStore

class GameViewModelFactory(private val dataStore: SettingsDataStore) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The check also passes when a supertype of GameViewModel is requested, and a
        // GameViewModel is still returned.
        if (modelClass.isAssignableFrom(GameViewModel::class.java)) {
            return GameViewModel(dataStore) as T
        }
        // Requesting any unrelated ViewModel class from this factory throws.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}

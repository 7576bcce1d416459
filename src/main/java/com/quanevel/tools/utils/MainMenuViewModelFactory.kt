/*
 * Lets a ViewModelProvider create MainMenuViewModel with a SettingsDataStore handed in, because
 * that ViewModel's constructor requires the store.
 */
package com.quanevel.tools.utils

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.quanevel.screens.main.MainMenuViewModel
import com.quanevel.tools.SettingsDataStore

class MainMenuViewModelFactory(private val dataStore: SettingsDataStore) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The check also passes when a supertype of MainMenuViewModel is requested, and a
        // MainMenuViewModel is still returned.
        if (modelClass.isAssignableFrom(MainMenuViewModel::class.java)) {
            return MainMenuViewModel(dataStore) as T
        }
        // Requesting any unrelated ViewModel class from this factory throws.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}

/*
 * Lets a ViewModelProvider build AuthViewModel with a SettingsDataStore handed in, because that
 * ViewModel's constructor requires the store.
 */
package com.quanevel.tools.utils

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.quanevel.screens.auth.AuthViewModel
import com.quanevel.tools.SettingsDataStore

class AuthViewModelFactory(private val dataStore: SettingsDataStore) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype of AuthViewModel, such as
        // ViewModel itself.
        if (modelClass.isAssignableFrom(AuthViewModel::class.java)) {
            return AuthViewModel(dataStore) as T
        }
        // Any other class requested from this factory fails here.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}

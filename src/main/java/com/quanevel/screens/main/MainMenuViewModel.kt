/*
 * Keeps the locally stored balance in line with the server and exposes the number of received
 * friend requests as a StateFlow for the main menu. checkUpdates runs both checks in separate
 * viewModelScope coroutines, so neither waits for the other, and both are cancelled when the
 * ViewModel is cleared.
 */
package com.quanevel.screens.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.quanevel.models.AuthResult
import com.quanevel.network.ApiController
import com.quanevel.tools.SettingsDataStore

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class MainMenuViewModel(private val dataStore: SettingsDataStore) : ViewModel() {
    private val _friendRequestsCount = MutableStateFlow(0)
    val friendRequestsCount = _friendRequestsCount.asStateFlow()

    fun checkUpdates() {
        viewModelScope.launch {
            syncBalance()
        }
        viewModelScope.launch {
            checkFriendRequests()
        }
    }

    /**
     * Reads the stored balance once and writes the remote value only when the two differ. A failed
     * request leaves the local balance unchanged.
     */
    suspend fun syncBalance() {
        val localBalance = dataStore.balance.first()
        val result = ApiController.getPlayerBalance()
        if (result is AuthResult.Success) {
            val remoteBalance = result.data.balance
            if (localBalance != remoteBalance) {
                dataStore.updateBalance(remoteBalance)
            }
        }
    }

    /**
     * On an error the count is reset to 0 instead of keeping the previous count.
     */
    suspend fun checkFriendRequests() {
        when (val result = ApiController.getReceivedRequestsProfiles()) {
            is AuthResult.Success -> {
                _friendRequestsCount.value = result.data.requests.size
            }
            is AuthResult.Error -> {
                _friendRequestsCount.value = 0
            }
        }
    }
}

/*
 * Holds one immutable snapshot of the auth screen: progress flag, messages, login outcome and
 * stored account fields.
 */
package com.quanevel.screens.auth

data class AuthUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val loginSuccess: Boolean = false,
    val register : Long = 0,
    val nickname: String = "",
    val uid: String = "",
    val token : String = "",
    val errorPlayerId : Int? = null,
)

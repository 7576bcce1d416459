/*
 * Models an outcome that is either Success carrying data or Error carrying a message.
 */
package com.quanevel.models

sealed class AuthResult<out T> {
    data class Success<T>(val data: T) : AuthResult<T>()
    data class Error<T>(val message: String, val playerId: Int? = null) : AuthResult<T>()
}

/*
 * Serializable payload carrying a name and an optional password that defaults to null.
 */
package com.quanevel.models

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(val name: String, val password: String? = null)

/*
 * Carries an id, a token and an integer register value through kotlinx serialization.
 */
package com.quanevel.models

import kotlinx.serialization.Serializable

/**
 * All three fields lack defaults, so decoding requires each one present.
 */
@Serializable
data class RegisterResponse (
    val id: Int,
    val token: String,
    val register: Int
)

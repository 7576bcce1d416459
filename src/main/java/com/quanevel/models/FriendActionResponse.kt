/*
 * Serializable result of a friend action: a success flag and optional error text, which defaults
 * to null.
 */
package com.quanevel.models

import kotlinx.serialization.Serializable

@Serializable
data class FriendActionResponse(
        val success: Boolean,
        val error: String? = null
)

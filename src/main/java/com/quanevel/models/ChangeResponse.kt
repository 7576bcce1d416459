/*
 * Serializable reply that pairs a status string with a message string.
 */
package com.quanevel.models

import kotlinx.serialization.Serializable

@Serializable
data class ChangeResponse(val status: String, val message: String)

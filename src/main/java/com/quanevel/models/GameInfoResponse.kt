/*
 * Serializable record holding a message string and a version string.
 */
package com.quanevel.models

import kotlinx.serialization.Serializable

@Serializable
data class GameInfoResponse(val message: String, val version: String)

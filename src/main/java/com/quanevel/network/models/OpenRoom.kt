/*
 * Serializable room model whose property names, including snake_case room_uuid, are its serialized
 * keys.
 */
package com.quanevel.network.models

import kotlinx.serialization.Serializable

@Serializable
data class OpenRoom(
    val room_uuid: String,
    val bet: Int,
    val creator:String
)

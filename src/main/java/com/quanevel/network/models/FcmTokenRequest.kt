/*
 * Serializable model carrying one token string, serialized under the key fcmToken.
 */
package com.quanevel.network.models

import kotlinx.serialization.Serializable

@Serializable
data class FcmTokenRequest(
    val fcmToken: String
)

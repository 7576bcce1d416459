/*
 * Serializable request body that holds only the nickname string.
 */
package com.quanevel.models

import kotlinx.serialization.Serializable

@Serializable
data class ChangeNicknameRequest(val nickname: String)

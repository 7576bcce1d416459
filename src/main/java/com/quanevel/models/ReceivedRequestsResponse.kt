/*
 * Decodes a payload whose requests field is a list of FriendProfile entries.
 */
package com.quanevel.models

import kotlinx.serialization.Serializable

@Serializable
data class ReceivedRequestsResponse(val requests: List<FriendProfile>)

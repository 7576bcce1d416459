/*
 * Fetches one friend's profile by POSTing the friend id as JSON. The caller gets the raw
 * HttpResponse and must read and decode the profile itself.
 */
package com.quanevel.network

import com.quanevel.models.FriendIdRequest
import com.quanevel.tools.secret.NativeToken
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

suspend fun getFriendProfileCall(token: String, friendId: Int): HttpResponse =
    ApiController.client.post("https://game-server.example/game/players/friend_profile") {
        headers {
            append("X-Pidor-Token", token)
            append("Authorization", "Bearer ${NativeToken.getSecureToken()}")
        }
        contentType(ContentType.Application.Json)
        setBody(FriendIdRequest(friendId))
    }

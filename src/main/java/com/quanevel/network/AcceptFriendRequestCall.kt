/*
 * Asks the game server to accept a friend request by POSTing the friend id as a JSON body. Two
 * headers go with it: the player token passed in, and a bearer value from NativeToken.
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

suspend fun acceptFriendRequestCall(token: String, friendId: Int): HttpResponse =
    ApiController.client.post("https://game-server.example/game/players/accept_friend_request") {
        headers {
            append("X-Pidor-Token", token)
            // getSecureToken runs inside the request block, so it is called again for every
            // request.
            append("Authorization", "Bearer ${NativeToken.getSecureToken()}")
        }
        contentType(ContentType.Application.Json)
        setBody(FriendIdRequest(friendId))
    }

/*
 * Invites a friend into a room by POSTing the friend id and room id together as JSON. It is
 * authenticated like the other calls in this package.
 */
package com.quanevel.network

import com.quanevel.models.InviteRequest
import com.quanevel.tools.secret.NativeToken
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

suspend fun inviteFriendCall(token: String, friendId: Int, roomId: String): HttpResponse =
    ApiController.client.post("https://game-server.example/game/players/invite_friend") {
        headers {
            append("X-Pidor-Token", token)
            append("Authorization", "Bearer ${NativeToken.getSecureToken()}")
        }
        contentType(ContentType.Application.Json)
        // Both ids go into one InviteRequest. roomId is passed as given, with no check for an
        // empty value.
        setBody(InviteRequest(friendId, roomId))
    }

/*
 * Sends a friend request to the player with friendId as a POST with a JSON FriendIdRequest body.
 * Each call reads a fresh bearer token from NativeToken, and the caller's own token goes in a
 * separate header. The caller must check the returned response.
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

val requestSendFriend : suspend (token : String, friendId: Int) -> HttpResponse = {
        token , friendId ->
    ApiController.client.post("https://api.cardtable.example/game/players/send_friend_request"){
        headers {
            append("X-Pidor-Token", token)
            append("Authorization", "Bearer ${NativeToken.getSecureToken()}")
        }
        contentType(ContentType.Application.Json)
        setBody(FriendIdRequest(friendId))
    }
}

/*
 * Asks the server to remove friendId from the caller's friends. It uses a DELETE that carries a
 * JSON FriendIdRequest body. The headers hold the passed token and a bearer token from
 * NativeToken, and checking the response status is left to the caller.
 */
package com.quanevel.network

import com.quanevel.models.FriendIdRequest
import com.quanevel.tools.secret.NativeToken
import io.ktor.client.request.delete
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

val requestRemoveFriend : suspend (token : String, friendId: Int) -> HttpResponse = {
        token , friendId ->
    ApiController.client.delete("https://api.cardtable.example/game/players/remove_friend"){
        headers {
            append("X-Pidor-Token", token)
            append("Authorization", "Bearer ${NativeToken.getSecureToken()}")
        }
        contentType(ContentType.Application.Json)
        setBody(FriendIdRequest(friendId))
    }
}

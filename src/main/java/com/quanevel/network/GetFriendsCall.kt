/*
 * Fetches the player's friend list with a POST and returns the raw response for the caller to
 * decode.
 */
package com.quanevel.network

import com.quanevel.tools.secret.NativeToken
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse

suspend fun getFriendsCall(token: String): HttpResponse =
    ApiController.client.post("https://game-server.example/game/players/friends") {
        headers {
            append("X-Pidor-Token", token)
            append("Authorization", "Bearer ${NativeToken.getSecureToken()}")
        }
    }

/*
 * Fetches profiles for the friend requests the player has received. It sends only the token and
 * bearer headers and returns the raw response.
 */
package com.quanevel.network

import com.quanevel.tools.secret.NativeToken
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse

suspend fun getReceivedRequestsProfilesCall(token: String): HttpResponse =
    ApiController.client.post("https://game-server.example/game/players/received_requests_profiles") {
        headers {
            append("X-Pidor-Token", token)
            append("Authorization", "Bearer ${NativeToken.getSecureToken()}")
        }
    }

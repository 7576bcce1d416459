/*
 * Reads the player's balance from the game server and returns the raw response.
 */
package com.quanevel.network

import com.quanevel.tools.secret.NativeToken
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.statement.HttpResponse

suspend fun getPlayerBalanceCall(token: String): HttpResponse =
    ApiController.client.get("https://game-server.example/game/players/get_balance") {
        headers {
            append("X-Pidor-Token", token)
            append("Authorization", "Bearer ${NativeToken.getSecureToken()}")
        }
    }

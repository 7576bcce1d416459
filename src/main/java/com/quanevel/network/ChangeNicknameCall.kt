/*
 * Asks the game server to change the player's nickname by POSTing it as a JSON body. It sends the
 * same player token and bearer headers as the other calls in this package.
 */
package com.quanevel.network

import com.quanevel.models.ChangeNicknameRequest
import com.quanevel.tools.secret.NativeToken
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

suspend fun changeNicknameCall(token: String, nickname: String): HttpResponse =
    ApiController.client.post("https://game-server.example/game/players/change_nickname") {
        headers {
            append("X-Pidor-Token", token)
            append("Authorization", "Bearer ${NativeToken.getSecureToken()}")
        }
        contentType(ContentType.Application.Json)
        // The nickname is wrapped unchanged. Empty or blank values are not checked here, so the
        // server's reply decides what happens to them.
        setBody(ChangeNicknameRequest(nickname))
    }

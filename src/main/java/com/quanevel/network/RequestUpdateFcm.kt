/*
 * Registers a device's FCM token with the server. authToken goes in the same header the friend
 * calls use for the caller's token, next to a bearer token from NativeToken. The FCM token travels
 * in a JSON FcmTokenRequest body, and nothing here checks the response status.
 */
package com.quanevel.network

import com.quanevel.network.models.FcmTokenRequest
import com.quanevel.tools.secret.NativeToken
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

val requestUpdateFcm : suspend (authToken : String , token : String) -> HttpResponse = {
        authToken,token ->
    ApiController.client.post("https://api.cardtable.example/game/players/update_fcm"){
        headers {
            append("X-Pidor-Token", authToken)
            append("Authorization", "Bearer ${NativeToken.getSecureToken()}")
        }
        contentType(ContentType.Application.Json)
        setBody(FcmTokenRequest(token))
    }
}

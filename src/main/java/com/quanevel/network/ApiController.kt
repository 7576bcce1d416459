/*
 * Sends the game client's calls to one HTTP API and turns every outcome into an AuthResult, so
 * callers get a decoded model or a localized error text instead of an exception for network and
 * parsing failures. Each call follows the same path: build a JSON request with a bearer header,
 * read the whole body as text, then choose Success or Error from the status code and from which
 * model the text decodes into. Calls made for the signed-in player first read the stored id and
 * token from dataStore, so initialize must run before them. login, register, getGameInfo and
 * getPublicProfile do not touch dataStore. All calls share the single client and the json settings
 * below.
 */
package com.quanevel.network

import android.content.Context
import com.quanevel.localization.LanguageChanger
import com.quanevel.models.AuthResult
import com.quanevel.models.BalanceResponse
import com.quanevel.models.ChangeNicknameRequest
import com.quanevel.models.ChangeResponse
import com.quanevel.models.ErrorResponse
import com.quanevel.models.FriendActionResponse
import com.quanevel.models.FriendIdRequest
import com.quanevel.models.FriendProfile
import com.quanevel.models.FriendsListResponse
import com.quanevel.models.GameInfoResponse
import com.quanevel.models.InviteRequest
import com.quanevel.models.LoginRequest
import com.quanevel.models.LoginResponse
import com.quanevel.models.ReceivedRequestsResponse
import com.quanevel.models.RegisterRequest
import com.quanevel.models.RegisterResponse
import com.quanevel.network.models.FcmTokenRequest
import com.quanevel.tools.SettingsDataStore
import com.quanevel.tools.secret.NativeToken
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import java.util.concurrent.TimeUnit

/**
 * A singleton, so the client and the settings store are created once and shared by every call in
 * the process.
 */
object ApiController {

    /**
     * One configuration serves two jobs: request encoding through ContentNegotiation and the
     * manual decodeFromString calls below, so both follow the same rules.
     */
    val json = Json {
        // Lets the server add fields to a response without breaking decoding of LoginResponse,
        // ErrorResponse and the other models; unknown keys are dropped.
        ignoreUnknownKeys = true
        // Accepts loosely formed JSON, such as unquoted string values, when response text is
        // decoded.
        isLenient = true
        // Writes properties that still hold their default values into request bodies instead of
        // leaving them out.
        encodeDefaults = true
    }

    /**
     * Created on first use of the object; every method below sends its requests through this one
     * client.
     */
    val client = HttpClient(OkHttp) {
        engine {
            config {
                // An interval of zero turns off OkHttp's periodic pings on HTTP/2 and WebSocket
                // connections.
                pingInterval(0, TimeUnit.SECONDS)
                // OkHttp may retry a request on a new connection when one fails; only a failure
                // that remains after that reaches the catch blocks below.
                retryOnConnectionFailure(true)

                // Время соединения
                connectTimeout(10, TimeUnit.SECONDS)

                // Время чтения ответа
                readTimeout(30, TimeUnit.SECONDS)

                // The game server's address is a setting (system property bluff.api.url); the calls keep their host.
                addInterceptor { it.proceed(it.request().newBuilder().url(it.request().url.toString().replaceFirst("https://api-host.example", System.getProperty("bluff.api.url", "https://api-host.example"))).build()) }
            }
        }

        // Registers the shared json for setBody, so request classes such as LoginRequest are sent
        // as JSON. Responses are not decoded by the plugin; they are read as text and decoded by
        // hand.
        install(ContentNegotiation) {
            json(this@ApiController.json)
        }

        // Non-2xx responses return normally instead of throwing, which is why each method checks
        // response.status itself and can still read an error body into txt.
        expectSuccess = false
    }

    /**
     * Set by initialize. Reading it earlier throws UninitializedPropertyAccessException, and
     * because every read sits outside the try blocks, that exception reaches the caller rather
     * than becoming an AuthResult.Error.
     */
    lateinit var dataStore: SettingsDataStore

    /**
     * Signs a player in with playerId and token and decodes the reply into LoginResponse. It never
     * reads dataStore, so it works before initialize.
     */
    suspend fun login(
        playerId: Int,
        token: String
    ): AuthResult<LoginResponse> {
        // Declared before the try so that, once assigned inside it, both stay usable for the
        // status check and decoding after the catch block.
        val response: HttpResponse
        val txt: String
        try {
            response = client.post("https://api-host.example/game/players/login") {
                contentType(ContentType.Application.Json)
                // The bearer value is fetched anew on each call; if fetching it throws, the catch
                // below turns that into the bad_connect error like any network failure.
                header( HttpHeaders.Authorization, "Bearer ${NativeToken.getSecureToken()}" )
                setBody(LoginRequest(playerId = playerId, token = token))
            }
            // The body is read once as text so that the same string can be tried first as the
            // expected model and then as ErrorResponse.
            txt = response.bodyAsText()
        }
        catch (e: Exception) {
            // Connection, timeout and body-reading failures all land here and all reach the user
            // as the same bad_connect text.
            e.printStackTrace()
            return AuthResult.Error(LanguageChanger.get("bad_connect"))
        }

        // A non-2xx status never yields Success, even when the body would decode as the expected
        // model.
        if (!response.status.isSuccess()) {
            try {
                return try {
                    // When the server explains the failure in an ErrorResponse, its message and
                    // playerId are passed through unchanged.
                    val error = json.decodeFromString<ErrorResponse>(txt)
                    AuthResult.Error(error.message, error.playerId)
                } catch (_: Exception) {
                    // Otherwise the numeric status is inserted into the server_error text. For
                    // example, a 503 reply with an HTML body gives server_error with error = 503.
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to response.status.value)))
                }
            }
            catch (rex: Exception) {
                // Reached only if building the localized text itself throws, because a failed
                // decode is already handled by the inner catch.
                rex.printStackTrace()
                return AuthResult.Error(LanguageChanger.get("bad_connect"))
            }
        }

        // A 2xx body that is not a LoginResponse is tried next as an ErrorResponse, so an error
        // object sent with a success status still ends as AuthResult.Error with the server's
        // message.
        return try {
            AuthResult.Success(json.decodeFromString<LoginResponse>(txt))
        } catch (e: Exception) {
            try {
                val error = json.decodeFromString<ErrorResponse>(txt)
                AuthResult.Error(error.message, error.playerId)
            } catch (_: Exception) {
                try {
                    // If neither model fits, the decode exception's own message fills
                    // server_error. When that message is null, the !! throws and the catch below
                    // falls back to bad_connect.
                    e.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to e.localizedMessage!!)))
                } catch (rex: Exception) {
                    rex.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("bad_connect"))
                }
            }
        }
    }

    /**
     * Must run before any method that reads playerId or playerToken. Storing applicationContext
     * keeps the store from holding on to a shorter-lived context, such as an Activity, that may be
     * passed in.
     */
    fun initialize(context: Context) {
        dataStore = SettingsDataStore(context.applicationContext)
    }

    /**
     * Creates a player account, using the same send, status and decode steps as login, with
     * RegisterResponse as the success model. It also needs no dataStore.
     */
    suspend fun register(
        name: String,
        password: String?
    ): AuthResult<RegisterResponse> {
        val response: HttpResponse
        val txt: String
        try {
            response = client.post("https://api-host.example/game/players/register") {
                contentType(ContentType.Application.Json)
                header( HttpHeaders.Authorization, "Bearer ${NativeToken.getSecureToken()}" )
                // A null, empty or whitespace-only password, such as "" or "   ", is sent as null,
                // so only a non-blank password is passed on as typed.
                setBody(RegisterRequest(name = name, password = if (!password.isNullOrBlank()) password else null))
            }
            txt = response.bodyAsText()
        }
        catch (e: Exception) {
            e.printStackTrace()
            // For example, no route to the server within the 10-second connect timeout ends here,
            // before any status or body exists.
            return AuthResult.Error(LanguageChanger.get("bad_connect"))
        }

        if (!response.status.isSuccess()) {
            try {
                return try {
                    val error = json.decodeFromString<ErrorResponse>(txt)
                    AuthResult.Error(error.message, error.playerId)
                } catch (_: Exception) {
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to response.status.value)))
                }
            }
            catch (rex: Exception) {
                rex.printStackTrace()
                return AuthResult.Error(LanguageChanger.get("bad_connect"))
            }
        }

        return try {
            // A 200 body that fails to decode as RegisterResponse but does decode as ErrorResponse
            // ends as Error with the server's message, not as Success.
            AuthResult.Success(json.decodeFromString<RegisterResponse>(txt))
        } catch (e: Exception) {
            try {
                val error = json.decodeFromString<ErrorResponse>(txt)
                AuthResult.Error(error.message, error.playerId)
            } catch (_: Exception) {
                try {
                    e.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to e.localizedMessage!!)))
                } catch (rex: Exception) {
                    rex.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("bad_connect"))
                }
            }
        }
    }

    /**
     * Fetches general game data with a GET. It sends only the bearer header and no player token,
     * so it also works before initialize.
     */
    suspend fun getGameInfo(): AuthResult<GameInfoResponse> {
        val response: HttpResponse
        val txt: String
        try {
            response = client.get("https://api-host.example/game") {
                header(HttpHeaders.Authorization, "Bearer ${NativeToken.getSecureToken()}")
                // The JSON content type is declared even though this GET carries no body.
                contentType(ContentType.Application.Json)
            }
            // A server that stops sending for longer than the 30-second read timeout makes this
            // read throw, which is reported as bad_connect below.
            txt = response.bodyAsText()
        }
        catch (e: Exception) {
            e.printStackTrace()
            return AuthResult.Error(LanguageChanger.get("bad_connect"))
        }

        if (!response.status.isSuccess()) {
            try {
                return try {
                    val error = json.decodeFromString<ErrorResponse>(txt)
                    AuthResult.Error(error.message, error.playerId)
                } catch (_: Exception) {
                    // response.status.value is the bare number, for example 404, and not the
                    // reason phrase.
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to response.status.value)))
                }
            }
            catch (rex: Exception) {
                rex.printStackTrace()
                return AuthResult.Error(LanguageChanger.get("bad_connect"))
            }

        }

        return try {
            AuthResult.Success(json.decodeFromString<GameInfoResponse>(txt))
        } catch (e: Exception) {
            try {
                val error = json.decodeFromString<ErrorResponse>(txt)
                AuthResult.Error(error.message, error.playerId)
            } catch (_: Exception) {
                try {
                    e.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to e.localizedMessage!!)))
                } catch (rex: Exception) {
                    rex.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("bad_connect"))
                }
            }
        }
    }

    /**
     * Accepts a pending friend request from friendId on behalf of the stored player.
     */
    suspend fun acceptFriendRequest(
        friendId: Int
    ): AuthResult<FriendActionResponse> {
        // first() takes the value stored now and stops collecting, so each call reads the settings
        // once and does not follow later changes.
        val id = dataStore.playerId.first()
        var token = dataStore.playerToken.first()

        // No request is sent without a stored id and token. The id is only checked here; it is not
        // part of the request.
        if (id == null || token == null) {
            return AuthResult.Error(LanguageChanger.get("player_not_authentication"))
        }

        try {
            // The token travels in the query string, so characters such as +, / and = are
            // percent-encoded: "ab+c=" becomes "ab%2Bc%3D". If encoding throws, the raw token is
            // kept and the call goes ahead.
            token = java.net.URLEncoder.encode(token, "UTF-8")
        }
        catch (_: Exception) { }

        val response: HttpResponse
        val txt: String
        try {
            // The other player is named in the JSON body as friendId, while the acting player is
            // identified only by the token in the URL.
            response = client.post("https://api-host.example/game/friends/accept?token=$token") {
                contentType(ContentType.Application.Json)
                header( HttpHeaders.Authorization, "Bearer ${NativeToken.getSecureToken()}" )
                setBody(FriendIdRequest(friendId = friendId))
            }
            txt = response.bodyAsText()
        }
        catch (e: Exception) {
            e.printStackTrace()
            return AuthResult.Error(LanguageChanger.get("bad_connect"))
        }

        if (!response.status.isSuccess()) {
            try {
                return try {
                    val error = json.decodeFromString<ErrorResponse>(txt)
                    AuthResult.Error(error.message, error.playerId)
                } catch (_: Exception) {
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to response.status.value)))
                }
            }
            catch (rex: Exception) {
                rex.printStackTrace()
                return AuthResult.Error(LanguageChanger.get("bad_connect"))
            }

        }

        return try {
            // FriendActionResponse is the success model shared with rejectFriendRequest,
            // removeFriend and sendFriendRequest, so callers can handle all four replies the same
            // way.
            AuthResult.Success(json.decodeFromString<FriendActionResponse>(txt))
        } catch (e: Exception) {
            try {
                val error = json.decodeFromString<ErrorResponse>(txt)
                AuthResult.Error(error.message, error.playerId)
            } catch (_: Exception) {
                try {
                    e.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to e.localizedMessage!!)))
                } catch (rex: Exception) {
                    rex.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("bad_connect"))
                }
            }
        }
    }

    /**
     * Renames the stored player. The new name goes in ChangeNicknameRequest, and the player is
     * identified by the URL token.
     */
    suspend fun changeNickname(
        nickname: String
    ): AuthResult<ChangeResponse> {
        val id = dataStore.playerId.first()
        var token = dataStore.playerToken.first()

        if (id == null || token == null) {
            // Returned before any network use whenever either stored value is null, for example
            // when playerToken has never been written.
            return AuthResult.Error(LanguageChanger.get("player_not_authentication"))
        }

        try {
            token = java.net.URLEncoder.encode(token, "UTF-8")
        }
        catch (_: Exception) { }

        val response: HttpResponse
        val txt: String
        try {
            // Any non-2xx reply returns in the status check below, so ChangeResponse is decoded
            // only from success bodies.
            response = client.post("https://api-host.example/game/players/nickname-change?token=$token") {
                contentType(ContentType.Application.Json)
                header( HttpHeaders.Authorization, "Bearer ${NativeToken.getSecureToken()}" )
                setBody(ChangeNicknameRequest(nickname = nickname))
            }
            txt = response.bodyAsText()
        }
        catch (e: Exception) {
            e.printStackTrace()
            return AuthResult.Error(LanguageChanger.get("bad_connect"))
        }

        if (!response.status.isSuccess()) {
            try {
                return try {
                    val error = json.decodeFromString<ErrorResponse>(txt)
                    AuthResult.Error(error.message, error.playerId)
                } catch (_: Exception) {
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to response.status.value)))
                }
            }
            catch (rex: Exception) {
                rex.printStackTrace()
                return AuthResult.Error(LanguageChanger.get("bad_connect"))
            }

        }

        return try {
            AuthResult.Success(json.decodeFromString<ChangeResponse>(txt))
        } catch (e: Exception) {
            try {
                val error = json.decodeFromString<ErrorResponse>(txt)
                AuthResult.Error(error.message, error.playerId)
            } catch (_: Exception) {
                try {
                    e.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to e.localizedMessage!!)))
                } catch (rex: Exception) {
                    rex.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("bad_connect"))
                }
            }
        }
    }

    /**
     * Sends the value for FcmTokenRequest to the server. The parameter token is that value; the
     * player's own stored token is kept in playerToken and goes in the URL.
     */
    suspend fun updateFcmToken(
        token: String
    ): AuthResult<Boolean> {
        // Explicit nullable types make the null check below the only guard before the stored token
        // is encoded and placed in the URL.
        val playerId: Int? = dataStore.playerId.first()
        var playerToken: String? = dataStore.playerToken.first()
        if (playerId == null || playerToken == null) {
            return AuthResult.Error(LanguageChanger.get("player_not_authentication"))
        }

        try {
            playerToken = java.net.URLEncoder.encode(playerToken, "UTF-8")
        }
        catch (_: Exception) { }

        val response: HttpResponse
        val txt: String
        try {
            response = client.post("https://api-host.example/game/players/update-fcm-token?token=$playerToken") {
                contentType(ContentType.Application.Json)
                header( HttpHeaders.Authorization, "Bearer ${NativeToken.getSecureToken()}" )
                // Only the new value goes in the body; nothing about the player is sent there.
                setBody(FcmTokenRequest(fcmToken = token))
            }
            txt = response.bodyAsText()
        }
        catch (e: Exception) {
            e.printStackTrace()
            return AuthResult.Error(LanguageChanger.get("bad_connect"))
        }

        if (!response.status.isSuccess()) {
            try {
                return try {
                    val error = json.decodeFromString<ErrorResponse>(txt)
                    AuthResult.Error(error.message, error.playerId)
                } catch (_: Exception) {
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to response.status.value)))
                }
            }
            catch (rex: Exception) {
                rex.printStackTrace()
                return AuthResult.Error(LanguageChanger.get("bad_connect"))
            }

        }

        return try {
            // Success requires the whole body to be a JSON boolean. A body of false is still
            // Success(false), so callers must look at the value and not only the result type. A
            // body such as {"ok":true} is not a Boolean and falls through to the ErrorResponse
            // attempt.
            AuthResult.Success(json.decodeFromString<Boolean>(txt))
        } catch (e: Exception) {
            try {
                val error = json.decodeFromString<ErrorResponse>(txt)
                AuthResult.Error(error.message, error.playerId)
            } catch (_: Exception) {
                try {
                    e.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to e.localizedMessage!!)))
                } catch (rex: Exception) {
                    rex.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("bad_connect"))
                }
            }
        }
    }

    /**
     * Loads a friend's profile for the stored player. friendId is sent in a POST body rather than
     * in the URL.
     */
    suspend fun getFriendProfile(
        friendId: Int
    ): AuthResult<FriendProfile> {
        val id = dataStore.playerId.first()
        var token = dataStore.playerToken.first()

        if (id == null || token == null) {
            // The same player_not_authentication result as the other token-based calls, so the
            // caller can send the user to sign in without telling the calls apart.
            return AuthResult.Error(LanguageChanger.get("player_not_authentication"))
        }

        try {
            token = java.net.URLEncoder.encode(token, "UTF-8")
        }
        catch (_: Exception) { }

        val response: HttpResponse
        val txt: String
        try {
            response = client.post("https://api-host.example/game/friends/view?token=$token") {
                header( HttpHeaders.Authorization, "Bearer ${NativeToken.getSecureToken()}" )
                contentType(ContentType.Application.Json)
                setBody(FriendIdRequest(friendId = friendId))
            }
            txt = response.bodyAsText()
        }
        catch (e: Exception) {
            e.printStackTrace()
            return AuthResult.Error(LanguageChanger.get("bad_connect"))
        }

        if (!response.status.isSuccess()) {
            try {
                return try {
                    val error = json.decodeFromString<ErrorResponse>(txt)
                    AuthResult.Error(error.message, error.playerId)
                } catch (_: Exception) {
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to response.status.value)))
                }
            }
            catch (rex: Exception) {
                rex.printStackTrace()
                return AuthResult.Error(LanguageChanger.get("bad_connect"))
            }

        }

        return try {
            // Uses the same FriendProfile model as getPublicProfile, so both calls return the same
            // shape to the caller.
            AuthResult.Success(json.decodeFromString<FriendProfile>(txt))
        } catch (e: Exception) {
            try {
                val error = json.decodeFromString<ErrorResponse>(txt)
                AuthResult.Error(error.message, error.playerId)
            } catch (_: Exception) {
                try {
                    e.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to e.localizedMessage!!)))
                } catch (rex: Exception) {
                    rex.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("bad_connect"))
                }
            }
        }
    }

    /**
     * Loads any player's public profile without the stored token, so it neither needs initialize
     * nor can fail with player_not_authentication.
     */
    suspend fun getPublicProfile(
        playerId: Int
    ): AuthResult<FriendProfile> {
        val response: HttpResponse
        val txt: String
        try {
            response = client.post("https://api-host.example/game/players/friend_public_profile") {
                contentType(ContentType.Application.Json)
                header( HttpHeaders.Authorization, "Bearer ${NativeToken.getSecureToken()}" )
                // The endpoint takes the same FriendIdRequest body as the friend calls, so
                // playerId is sent in its friendId field.
                setBody(FriendIdRequest(friendId = playerId))
            }
            txt = response.bodyAsText()
        }
        catch (e: Exception) {
            e.printStackTrace()
            return AuthResult.Error(LanguageChanger.get("bad_connect"))
        }

        if (!response.status.isSuccess()) {
            try {
                return try {
                    val error = json.decodeFromString<ErrorResponse>(txt)
                    AuthResult.Error(error.message, error.playerId)
                } catch (_: Exception) {
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to response.status.value)))
                }
            }
            catch (rex: Exception) {
                rex.printStackTrace()
                return AuthResult.Error(LanguageChanger.get("bad_connect"))
            }

        }

        return try {
            AuthResult.Success(json.decodeFromString<FriendProfile>(txt))
        } catch (e: Exception) {
            try {
                val error = json.decodeFromString<ErrorResponse>(txt)
                AuthResult.Error(error.message, error.playerId)
            } catch (_: Exception) {
                try {
                    e.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to e.localizedMessage!!)))
                } catch (rex: Exception) {
                    rex.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("bad_connect"))
                }
            }
        }
    }

    /**
     * Lists the stored player's friends with a GET that identifies the player only by the token in
     * the URL.
     */
    suspend fun getFriends(
    ): AuthResult<FriendsListResponse> {
        val playerId: Int? = dataStore.playerId.first()
        var playerToken: String? = dataStore.playerToken.first()

        if (playerId == null || playerToken == null) {
            return AuthResult.Error(LanguageChanger.get("player_not_authentication"))
        }

        try {
            // Encoded like the other token-based calls; if encoding fails, playerToken keeps the
            // value that was read.
            playerToken = java.net.URLEncoder.encode(playerToken, "UTF-8")
        }
        catch (_: Exception) { }

        val response: HttpResponse
        val txt: String
        try {
            response = client.get("https://api-host.example/game/friends/list?token=$playerToken") {
                header( HttpHeaders.Authorization, "Bearer ${NativeToken.getSecureToken()}" )
                contentType(ContentType.Application.Json)
            }
            txt = response.bodyAsText()
        }
        catch (e: Exception) {
            e.printStackTrace()
            return AuthResult.Error(LanguageChanger.get("bad_connect"))
        }

        if (!response.status.isSuccess()) {
            try {
                return try {
                    val error = json.decodeFromString<ErrorResponse>(txt)
                    AuthResult.Error(error.message, error.playerId)
                } catch (_: Exception) {
                    // For example, a 401 whose body is not an ErrorResponse gives server_error
                    // with error = 401.
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to response.status.value)))
                }
            }
            catch (rex: Exception) {
                rex.printStackTrace()
                return AuthResult.Error(LanguageChanger.get("bad_connect"))
            }

        }

        return try {
            // Decoded into FriendsListResponse; an ErrorResponse sent with a 2xx status still
            // becomes Error through the next catch.
            AuthResult.Success(json.decodeFromString<FriendsListResponse>(txt))
        } catch (e: Exception) {
            try {
                val error = json.decodeFromString<ErrorResponse>(txt)
                AuthResult.Error(error.message, error.playerId)
            } catch (_: Exception) {
                try {
                    e.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to e.localizedMessage!!)))
                } catch (rex: Exception) {
                    rex.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("bad_connect"))
                }
            }
        }
    }

    /**
     * Reads the stored player's balance, with the same token guard and encoding as the friend
     * calls and BalanceResponse as the success model.
     */
    suspend fun getPlayerBalance(
    ): AuthResult<BalanceResponse> {
        val id = dataStore.playerId.first()
        var token = dataStore.playerToken.first()

        if (id == null || token == null) {
            return AuthResult.Error(LanguageChanger.get("player_not_authentication"))
        }

        try {
            token = java.net.URLEncoder.encode(token, "UTF-8")
        }
        catch (_: Exception) { }

        val response: HttpResponse
        val txt: String
        try {
            // A GET whose only query parameter is the encoded token.
            response = client.get("https://api-host.example/game/players/balance?token=$token") {
                header( HttpHeaders.Authorization, "Bearer ${NativeToken.getSecureToken()}" )
                contentType(ContentType.Application.Json)
            }
            txt = response.bodyAsText()
        }
        catch (e: Exception) {
            e.printStackTrace()
            return AuthResult.Error(LanguageChanger.get("bad_connect"))
        }

        if (!response.status.isSuccess()) {
            try {
                return try {
                    val error = json.decodeFromString<ErrorResponse>(txt)
                    AuthResult.Error(error.message, error.playerId)
                } catch (_: Exception) {
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to response.status.value)))
                }
            }
            catch (rex: Exception) {
                rex.printStackTrace()
                return AuthResult.Error(LanguageChanger.get("bad_connect"))
            }

        }

        return try {
            AuthResult.Success(json.decodeFromString<BalanceResponse>(txt))
        } catch (e: Exception) {
            try {
                val error = json.decodeFromString<ErrorResponse>(txt)
                AuthResult.Error(error.message, error.playerId)
            } catch (_: Exception) {
                try {
                    e.printStackTrace()
                    // If localizedMessage is null, the !! throws here and the catch below turns
                    // the result into bad_connect rather than server_error.
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to e.localizedMessage!!)))
                } catch (rex: Exception) {
                    rex.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("bad_connect"))
                }
            }
        }
    }

    /**
     * Fetches the friend requests the stored player has received, decoded as
     * ReceivedRequestsResponse.
     */
    suspend fun getReceivedRequestsProfiles(
    ): AuthResult<ReceivedRequestsResponse> {
        val playerId: Int? = dataStore.playerId.first()
        var playerToken: String? = dataStore.playerToken.first()

        if (playerId == null || playerToken == null) {
            return AuthResult.Error(LanguageChanger.get("player_not_authentication"))
        }

        try {
            playerToken = java.net.URLEncoder.encode(playerToken, "UTF-8")
        }
        catch (_: Exception) { }

        val response: HttpResponse
        val txt: String
        try {
            response= client.get("https://api-host.example/game/friends/received-requests?token=$playerToken") {
                header( HttpHeaders.Authorization, "Bearer ${NativeToken.getSecureToken()}" )
                contentType(ContentType.Application.Json)
            }
            txt = response.bodyAsText()
        }
        catch (e: Exception) {
            e.printStackTrace()
            return AuthResult.Error(LanguageChanger.get("bad_connect"))
        }

        // Status is tested before any decoding, so a 4xx or 5xx reply is never parsed as
        // ReceivedRequestsResponse.
        if (!response.status.isSuccess()) {
            try {
                return try {
                    val error = json.decodeFromString<ErrorResponse>(txt)
                    AuthResult.Error(error.message, error.playerId)
                } catch (_: Exception) {
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to response.status.value)))
                }
            }
            catch (rex: Exception) {
                rex.printStackTrace()
                return AuthResult.Error(LanguageChanger.get("bad_connect"))
            }

        }

        return try {
            AuthResult.Success(json.decodeFromString<ReceivedRequestsResponse>(txt))
        } catch (e: Exception) {
            try {
                val error = json.decodeFromString<ErrorResponse>(txt)
                AuthResult.Error(error.message, error.playerId)
            } catch (_: Exception) {
                try {
                    e.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to e.localizedMessage!!)))
                } catch (rex: Exception) {
                    rex.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("bad_connect"))
                }
            }
        }
    }

    /**
     * Invites friendId to the room roomId. roomId is passed unchanged as a string inside
     * InviteRequest, next to friendId.
     */
    suspend fun inviteFriend(
        friendId: Int,
        roomId: String
    ): AuthResult<Boolean> {
        val id = dataStore.playerId.first()
        var token = dataStore.playerToken.first()

        if (id == null || token == null) {
            return AuthResult.Error(LanguageChanger.get("player_not_authentication"))
        }

        try {
            token = java.net.URLEncoder.encode(token, "UTF-8")
        }
        catch (_: Exception) { }

        val response: HttpResponse
        val txt: String
        try {
            // As in the other token-based calls, the player is named by the URL token, and the
            // body names only the invited friend and the room.
            response = client.post("https://api-host.example/game/friends/invite?token=$token") {
                contentType(ContentType.Application.Json)
                header( HttpHeaders.Authorization, "Bearer ${NativeToken.getSecureToken()}" )
                setBody(InviteRequest(friendId = friendId, roomId = roomId))
            }
            txt = response.bodyAsText()
        }
        catch (e: Exception) {
            e.printStackTrace()
            return AuthResult.Error(LanguageChanger.get("bad_connect"))
        }

        if (!response.status.isSuccess()) {
            try {
                return try {
                    val error = json.decodeFromString<ErrorResponse>(txt)
                    AuthResult.Error(error.message, error.playerId)
                } catch (_: Exception) {
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to response.status.value)))
                }
            }
            catch (rex: Exception) {
                rex.printStackTrace()
                return AuthResult.Error(LanguageChanger.get("bad_connect"))
            }

        }

        return try {
            // Like updateFcmToken, success is a bare JSON boolean, so Success(false) is possible
            // and must be checked by the caller.
            AuthResult.Success(json.decodeFromString<Boolean>(txt))
        } catch (e: Exception) {
            try {
                val error = json.decodeFromString<ErrorResponse>(txt)
                AuthResult.Error(error.message, error.playerId)
            } catch (_: Exception) {
                try {
                    e.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to e.localizedMessage!!)))
                } catch (rex: Exception) {
                    rex.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("bad_connect"))
                }
            }
        }
    }

    /**
     * Declines a pending request from friendId. Apart from the endpoint, it matches
     * acceptFriendRequest step for step.
     */
    suspend fun rejectFriendRequest(
        friendId: Int
    ): AuthResult<FriendActionResponse> {
        val id = dataStore.playerId.first()
        var token = dataStore.playerToken.first()

        if (id == null || token == null) {
            return AuthResult.Error(LanguageChanger.get("player_not_authentication"))
        }

        try {
            token = java.net.URLEncoder.encode(token, "UTF-8")
        }
        catch (_: Exception) { }

        val response: HttpResponse
        val txt: String
        try {
            // Only the path differs from the accept call; the token, header and FriendIdRequest
            // body are built the same way.
            response = client.post("https://api-host.example/game/friends/reject?token=$token") {
                contentType(ContentType.Application.Json)
                header( HttpHeaders.Authorization, "Bearer ${NativeToken.getSecureToken()}" )
                setBody(FriendIdRequest(friendId = friendId))
            }
            txt = response.bodyAsText()
        }
        catch (e: Exception) {
            e.printStackTrace()
            return AuthResult.Error(LanguageChanger.get("bad_connect"))
        }

        if (!response.status.isSuccess()) {
            try {
                return try {
                    val error = json.decodeFromString<ErrorResponse>(txt)
                    AuthResult.Error(error.message, error.playerId)
                } catch (_: Exception) {
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to response.status.value)))
                }
            }
            catch (rex: Exception) {
                rex.printStackTrace()
                return AuthResult.Error(LanguageChanger.get("bad_connect"))
            }

        }

        return try {
            AuthResult.Success(json.decodeFromString<FriendActionResponse>(txt))
        } catch (e: Exception) {
            try {
                val error = json.decodeFromString<ErrorResponse>(txt)
                AuthResult.Error(error.message, error.playerId)
            } catch (_: Exception) {
                try {
                    e.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to e.localizedMessage!!)))
                } catch (rex: Exception) {
                    rex.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("bad_connect"))
                }
            }
        }
    }

    /**
     * Removes friendId from the stored player's friends, with the same guard, token encoding and
     * result handling as the other friend actions.
     */
    suspend fun removeFriend(
        friendId: Int
    ): AuthResult<FriendActionResponse> {
        val id = dataStore.playerId.first()
        var token = dataStore.playerToken.first()

        if (id == null || token == null) {
            return AuthResult.Error(LanguageChanger.get("player_not_authentication"))
        }

        try {
            token = java.net.URLEncoder.encode(token, "UTF-8")
        }
        catch (_: Exception) { }

        val response: HttpResponse
        val txt: String
        try {
            response = client.post("https://api-host.example/game/friends/remove?token=$token") {
                contentType(ContentType.Application.Json)
                header( HttpHeaders.Authorization, "Bearer ${NativeToken.getSecureToken()}" )
                setBody(FriendIdRequest(friendId = friendId))
            }
            txt = response.bodyAsText()
        }
        catch (e: Exception) {
            e.printStackTrace()
            return AuthResult.Error(LanguageChanger.get("bad_connect"))
        }

        // A failed removal reported with a non-2xx status returns here and never reaches the
        // FriendActionResponse decode.
        if (!response.status.isSuccess()) {
            try {
                return try {
                    val error = json.decodeFromString<ErrorResponse>(txt)
                    AuthResult.Error(error.message, error.playerId)
                } catch (_: Exception) {
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to response.status.value)))
                }
            }
            catch (rex: Exception) {
                rex.printStackTrace()
                return AuthResult.Error(LanguageChanger.get("bad_connect"))
            }

        }

        return try {
            AuthResult.Success(json.decodeFromString<FriendActionResponse>(txt))
        } catch (e: Exception) {
            try {
                val error = json.decodeFromString<ErrorResponse>(txt)
                AuthResult.Error(error.message, error.playerId)
            } catch (_: Exception) {
                try {
                    e.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to e.localizedMessage!!)))
                } catch (rex: Exception) {
                    rex.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("bad_connect"))
                }
            }
        }
    }

    /**
     * Sends a friend request to friendId. As with the other friend actions, the reply is decoded
     * as FriendActionResponse.
     */
    suspend fun sendFriendRequest(
        friendId: Int
    ): AuthResult<FriendActionResponse> {
        val id = dataStore.playerId.first()
        var token = dataStore.playerToken.first()

        if (id == null || token == null) {
            return AuthResult.Error(LanguageChanger.get("player_not_authentication"))
        }

        try {
            token = java.net.URLEncoder.encode(token, "UTF-8")
        }
        catch (_: Exception) { }

        val response: HttpResponse
        val txt: String
        try {
            // The acting player comes from the URL token and the target from friendId in the body,
            // so both must be present for the server to match the request.
            response = client.post("https://api-host.example/game/friends/send-request?token=$token") {
                contentType(ContentType.Application.Json)
                header( HttpHeaders.Authorization, "Bearer ${NativeToken.getSecureToken()}" )
                setBody(FriendIdRequest(friendId = friendId))
            }
            txt = response.bodyAsText()
        }
        catch (e: Exception) {
            e.printStackTrace()
            return AuthResult.Error(LanguageChanger.get("bad_connect"))
        }

        if (!response.status.isSuccess()) {
            try {
                return try {
                    val error = json.decodeFromString<ErrorResponse>(txt)
                    AuthResult.Error(error.message, error.playerId)
                } catch (_: Exception) {
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to response.status.value)))
                }
            }
            catch (rex: Exception) {
                rex.printStackTrace()
                return AuthResult.Error(LanguageChanger.get("bad_connect"))
            }

        }

        // The three-step fallback ends the same way as in every other call: expected model, then
        // ErrorResponse, then the localized server_error or bad_connect text.
        return try {
            AuthResult.Success(json.decodeFromString<FriendActionResponse>(txt))
        } catch (e: Exception) {
            try {
                val error = json.decodeFromString<ErrorResponse>(txt)
                AuthResult.Error(error.message, error.playerId)
            } catch (_: Exception) {
                try {
                    e.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("server_error", mapOf("error" to e.localizedMessage!!)))
                } catch (rex: Exception) {
                    rex.printStackTrace()
                    AuthResult.Error(LanguageChanger.get("bad_connect"))
                }
            }
        }
    }

}

/*
 * Keeps the client side of a multiplayer card game in step with its server over one WebSocket, and
 * exposes the result as a single GameUiState flow. Public actions build JSON requests and pass
 * them to sendSafe. sendSafe adds the stored credentials and sets the loading flag, then either
 * sends at once or queues the request and opens the connection. Incoming frames are parsed by
 * handleServerMessage, which turns each status and action into state changes, balance updates and
 * one-off events. Connection changes drive the flushing of the queue. After a drop from a room
 * they also drive a resume, which asks the server through awaitServerResponse before rejoining
 * with the room and player ids kept in the data store.
 */
package com.quanevel.network.handling

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quanevel.localization.LanguageChanger
import com.quanevel.network.WebSocketClient
import com.quanevel.network.models.OpenRoom
import com.quanevel.network.models.ReconnectState
import com.quanevel.tools.GameTransaction
import com.quanevel.tools.SettingsDataStore
import com.quanevel.tools.secret.NativeToken
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class GameViewModel(internal val dataStore: SettingsDataStore) : ViewModel() {
    /**
     * Both credentials are mirrored eagerly from the data store with null as the start value, so
     * sendSafe can read them without suspending. Until the store has emitted, their value is null.
     */
    private val playerId = dataStore.playerId.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = null
    )
    private val playerToken = dataStore.playerToken.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = null
    )

    /**
     * The endpoint comes from a system property and falls back to the built-in default when that
     * property is not set.
     */
    internal val ws = WebSocketClient(System.getProperty("bluff.ws.url", "wss://cards.example/shadow/ws"))
    /**
     * Held by sendSafe around the connected check and the whole connect wait, so concurrent
     * requests do not start parallel connects. A second request waits until the first one's
     * connect loop has ended.
     */
    private val connectMutex = Mutex()
    /**
     * Holds the requests made while offline, in arrival order. sendSafe fills it and
     * flushPendingRequests drains it, both under pendingMutex.
     */
    private val pendingRequests = mutableListOf<JSONObject>()
    private val pendingMutex = Mutex()

    /**
     * Single source of truth for the screen. Handlers change it through update with copies, and
     * clearData and close replace it with a fresh default.
     */
    internal val _uiState = MutableStateFlow(GameUiState())
    val uiState: StateFlow<GameUiState> = _uiState.asStateFlow()

    /**
     * Holds the collector of server frames. close cancels it and sets it to null, and sendSafe
     * starts a new one when it finds null.
     */
    private var messageCollectionJob: Job? = null

    /**
     * Set by handleNewRoomInvite and read once through consumeShouldNavigateGame, which resets it.
     */
    val _shouldNavigateGame = MutableStateFlow(false)

    /**
     * Buffered, so trySend in handleServerMessage does not suspend. receiveAsFlow hands each kick
     * event to one collector only.
     */
    internal val _kickedFromRoom = Channel<Unit>(Channel.BUFFERED)
    val kickedFromRoomFlow = _kickedFromRoom.receiveAsFlow()

    /**
     * Starts at NONE. resumeOrReconnect moves it to IN_PROGRESS and then to RESTORED or FAILED,
     * and resetReconnectState sets NO_DATA.
     */
    private val _reconnectState = MutableStateFlow(ReconnectState.NONE)
    val reconnectState: StateFlow<ReconnectState> = _reconnectState.asStateFlow()

    /**
     * Returns the first matching frame as a parsed object. It is used by the resume checks, which
     * need a reply before deciding whether to rejoin.
     */
    private suspend fun awaitServerResponse(
        actionName: String,
        block: suspend () -> Boolean
    ): JSONObject? = coroutineScope {
        // The wait listens before the request goes out, so a reply faster than the return from
        // the send is not missed. It matches a frame whose "action" equals actionName, or one
        // that carries a key of that name (for example a reply holding "in_room" and the
        // "check_in_room" action).
        val reply = async(start = CoroutineStart.UNDISPATCHED) {
            val response = ws.messagesFlow.first { response ->
                try {
                    // A frame that is not valid JSON throws here and counts as no match, so the
                    // wait goes on for the next frame.
                    val json = JSONObject(response)
                    json.optString("action") == actionName ||
                            json.optBoolean(actionName) ||
                            json.has(actionName)
                } catch (_: Exception) {
                    false
                }
            }
            JSONObject(response)
        }
        // A failed send returns null at once instead of waiting out the timeout. After the send,
        // it waits up to 10 s; null means no match in time, and callers treat that as false.
        val sent = block()
        (if (sent) withTimeoutOrNull(10000) { reply.await() } else null).also { reply.cancel() }
    }

    /**
     * Sends one request with the player's credentials added. It reports whether the request went
     * out or, when offline, whether a connection came up within 15 s. loadingAction is set true
     * first and is cleared here only on failure. On success it stays true until
     * handleServerMessage clears it on a later frame.
     */
    private suspend fun sendSafe(json: JSONObject): Boolean {
        // After close, server frames are handled again once the view model talks to the server.
        if (messageCollectionJob == null) messageCollectionJob = viewModelScope.launch { ws.messagesFlow.collect(ServerMessageCollector(this@GameViewModel)) }
        _uiState.update {
            it.copy(
                loadingAction = true
            )
        }
        try {
            // org.json's put with a null value removes the key, so a token or id not yet loaded is
            // left out of the request.
            json.put("token", playerToken.value)
            json.put("player_id", playerId.value)
            json.put("tokens", "Bearer ${NativeToken.getSecureToken()}")
            // Send and connect share this lock, so the connected check and the queue-and-connect
            // path cannot interleave across callers.
            connectMutex.withLock {
                if (ws.isConnected()) {
                    val sent = ws.send(json.toString())
                    if (!sent) {
                        _uiState.update {
                            it.copy(
                                loadingAction = false
                            )
                        }
                    }
                    return sent
                } else {
                    // The request is queued before connect is called. When connectedFlow reports
                    // the new link, flushPendingRequests in the init collector sends it; it is not
                    // sent directly on this path.
                    pendingMutex.withLock {
                        pendingRequests.add(json)
                    }
                    ws.connect()

                    // Polls every 100 ms, and after 150 polls (15000 ms) it gives up. A connection
                    // that comes up at 2.3 s ends the loop after the 23rd poll.
                    var waited = 0
                    val timeoutMs = 15000L
                    while (!ws.isConnected() && waited < timeoutMs) {
                        delay(100)
                        waited += 100
                    }

                    if (ws.isConnected()) {
                        // True here means only that the link is up. The queued request goes out
                        // through the flush triggered from connectedFlow.
                        return true
                    } else {
                        _uiState.update {
                            it.copy(
                                loadingAction = false
                            )
                        }
                        return false
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled caller stops, instead of being turned into a
            // false result by the catch below.
            throw e
        } catch (e: Exception) {
            // Any other failure, including one thrown by ws.connect or ws.send, clears the loading
            // flag and reports false.
            _uiState.update {
                it.copy(
                    loadingAction = false
                )
            }
            return false
        }
    }


    init {
        // Collection starts as soon as the view model is built, so frames that arrive before any
        // request are handled. A cancellation ends it quietly; any other error is printed and also
        // ends it.
        messageCollectionJob = viewModelScope.launch {
            try {
                ws.messagesFlow.collect { msg ->
                    handleServerMessage(msg)
                }
            } catch (e: CancellationException) {
                println("WS Collection cancelled normally")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // On every connect, queued requests go out first. A resume is attempted only after a drop
        // from a room: the UI not marked connected (what markDisconnected leaves) while it still
        // holds the room. A first connect for create or join holds none, and a resume there would
        // clear the room the server is creating.
        viewModelScope.launch {
            try {
                ws.connectedFlow.collect { connected ->
                    if (connected) {
                        flushPendingRequests()
                        val isConnected = _uiState.value.connected
                        if (!isConnected && _uiState.value.roomUuid != null) {
                            resumeOrReconnect()
                        }
                    } else {
                        // A drop from a room starts its 30 s to come back, as a stop does.
                        if (_uiState.value.connected) dataStore.saveDisconnectTimestamp(System.currentTimeMillis() / 1000)
                        markDisconnected()
                    }
                }
            } catch (e: CancellationException) {
                // Нормально
            }
        }
    }

    /**
     * Sends queued requests oldest first. Each one is removed whether its send returned false or
     * threw, so a request is tried once and then dropped. It runs under pendingMutex, so sendSafe
     * cannot add to the list while it is being iterated.
     */
    internal suspend fun flushPendingRequests() {
        pendingMutex.withLock {
            val iterator = pendingRequests.iterator()
            while (iterator.hasNext()) {
                val request = iterator.next()
                try {
                    ws.send(request.toString())
                } catch (e: Exception) {
                    // Можно залогировать, но не прерываем
                }
                iterator.remove()
            }
        }
    }

    /**
     * Runs the resume in the background and publishes its progress through reconnectState. The
     * allowed gap is 30 s from the timestamp saved on a drop, with seconds on both sides.
     */
    internal fun resumeOrReconnect() {
        viewModelScope.launch {
            val disconnectTs = dataStore.lastDisconnectTimestamp.first()
            val now = System.currentTimeMillis() / 1000

            // Example: a drop saved at 1000 with now at 1031 gives 31 > 30, so the room data is
            // cleared and FAILED is set without contacting the server. With now at 1030 the gap is
            // 30 and the resume goes ahead.
            if (now - disconnectTs > 30) {
                println("реконнект был слишком долго, скипаю!")
                clearData()
                _reconnectState.value = ReconnectState.FAILED
                return@launch
            }

            _reconnectState.value = ReconnectState.IN_PROGRESS
            print("пытаюсь реконнект...")

            val success = attemptReconnect()
            _reconnectState.value = if (success) {
                ReconnectState.RESTORED
            } else {
                ReconnectState.FAILED
            }

            // A second flush sends whatever sendSafe queued while the resume checks were running.
            if (success) {
                flushPendingRequests()
            }
        }
    }

    /**
     * Rejoins the saved room in steps that must run in this order: get a connection, ask
     * has_reconnect, then ask check_in_room. A no or a missing answer at either check clears the
     * saved room and the state. Without a stored room or player id it fails at once, and a null
     * nickname is sent as an empty string.
     */
    private suspend fun attemptReconnect(): Boolean {
        val room = dataStore.roomUuid.first()
        val player = dataStore.playerUuid.first()
        val nick = dataStore.nickname.first() ?: ""

        if (room.isNullOrEmpty() || player.isNullOrEmpty()) return false

        if (!ws.isConnected()) {
            ws.connect()

            // This wait has no deadline. It ends when the link comes up or when the resume
            // coroutine is cancelled.
            while (!ws.isConnected()) {
                delay(100)
                if (!coroutineContext.isActive) return false
            }
        }

        if (!hasReconnectSync(player, room, nick)) {
            clearData()
            return false
        }

        if (!checkIfInRoomSync(player, room, nick)) {
            clearData()
            return false
        }

        // connectRoom is launched, not awaited, so true means only that the connect request was
        // started. The room state itself is rebuilt when the server's connect frame reaches
        // handleServerMessage.
        connectRoom(room, player)
        return true
    }

    /**
     * Only the connected flag is cleared. roomUuid stays, and that is what lets the next
     * connection trigger resumeOrReconnect.
     */
    internal fun markDisconnected() {
        _uiState.update {
            it.copy(
                connected = false
            )
        }
    }

    /**
     * Persists the ids that attemptReconnect reads back. The write happens in the background, so a
     * read straight after it may still see the old values.
     */
    fun saveRoomInfo(roomUuid: String, playerUuid: String) {
        viewModelScope.launch {
            dataStore.setRoomUuid(roomUuid)
            dataStore.setPlayerUuid(playerUuid)
        }
    }

    /**
     * The UI state resets at once, while the stored room info is cleared in a launched coroutine
     * that finishes later.
     */
    fun clearData() {
        viewModelScope.launch {
            dataStore.clearRoomInfo()
        }
        _uiState.update { GameUiState() }
    }

    fun clearGameResultAnimation() {
        _uiState.update { it.copy(gameResultAnimation = null) }
    }

    /**
     * Empties both message texts. check_lie calls it after its own state update.
     */
    fun clearText() {
        _uiState.update {
            it.copy(
                errorMessage = "",
                successMessage = ""
            )
        }
    }

    /**
     * Parses one server frame and applies it to the UI state. Fields are read up front with
     * defaults, so a missing key gives an empty string, -1, 0, false or null. The blocks run in a
     * fixed order: open rooms, balance, card counts, status, game end, then the action branches.
     * An action branch returns early only when its own data check passes, so one frame can trigger
     * several blocks. Any exception, including one from a malformed frame, is printed and clears
     * the loading flag.
     */
    internal fun handleServerMessage(msg: String) {
        try {
            val json = JSONObject(msg)
            println("Ответ: $json")

            // "message" is read twice. message falls back to a fixed text and is shown for errors.
            // errorMessage is empty when the key is absent and is used for success texts and the
            // kick check.
            val message = json.optString("message", "Неизвестная ошибка")
            val error = json.optString("error", "")
            val status = json.optString("status", "")
            val errorMessage = json.optString("message", "")
            val action = json.optString("action", "")
            val playerUuid = json.optString("player_uuid", "")
            val roomUuid = json.optString("room_uuid", "")
            val currentPlayer = json.optString("current_move", "")
            val playerDisconnect = json.optString("disconnect", "")
            val nickname = json.optString("nickname", "")
            val loser = json.optString("loser", "")
            val creatorUuid = json.optString("creator_uuid", "")
            val newRoomUuid = json.optString("new_room_uuid", "")
            // -1 marks a missing declared rank, and the later checks require 0 or more.
            val declare = json.optInt("declare_rank", -1)
            val bet = json.optInt("bet", 0)
            val isGameEnded = json.optBoolean("is_end", false)
            val withJokers = json.optBoolean("with_jokers", false)
            val stopGame = json.optBoolean("is_stoped", false)
            val isLie = json.optBoolean("is_lie", false)
            val losersArray = json.optJSONArray("losers")
            val tableArray = json.optJSONArray("table")
            val handArray = json.optJSONArray("hand")
            val setsArray = json.optJSONArray("sets")
            val disconnectedArray = json.optJSONArray("players_disconnected")
            val roomsArray = json.optJSONArray("rooms")
            val playersConnectJson = json.optJSONObject("players_connected")
            val cardsCountJson = json.optJSONObject("cards_count")
            val winningsJson = json.optJSONObject("winnings")

            // Each room needs room_uuid, bet and creator. A missing field throws, and the outer
            // catch then skips the rest of this frame. distinctBy keeps the first entry per
            // room_uuid, so a room listed twice is shown once.
            if (roomsArray != null) {
                val list = mutableListOf<OpenRoom>()
                for (i in 0 until roomsArray.length()) {
                    val roomObj = roomsArray.getJSONObject(i)
                    list.add(
                        OpenRoom(
                            roomObj.getString("room_uuid"),
                            roomObj.getInt("bet"),
                            roomObj.getString("creator")
                        )
                    )
                }
                val uniqueRooms = list.distinctBy { it.room_uuid }

                _uiState.update { it.copy(openRooms = uniqueRooms) }
            }

            // Only a balance of 0 or more is stored. A value of -1 also tells the game-end block
            // below that the frame carried no balance.
            val newBalance = json.optInt("balance", -1)

            if (newBalance >= 0) {
                viewModelScope.launch {
                    dataStore.updateBalance(newBalance)
                }
            }

            // Replaces the whole count map with the frame's, keyed as the server sends them. A
            // value that is not a number becomes 0 through optInt.
            if (cardsCountJson != null) {
                val countsMap = mutableMapOf<String, Int>()
                cardsCountJson.keys().forEach { key ->
                    countsMap[key] = cardsCountJson.optInt(key)
                }
                _uiState.update { it.copy(playerCardsCount = countsMap) }
            }

            // An error clears any success text and the loading flag. account_deleted also clears
            // the stored auth data in the background.
            if (status == "error") {
                _uiState.update { it.copy(errorMessage = message, successMessage = "", loadingAction = false) }
                if (error == "account_deleted") {
                    viewModelScope.launch {
                        dataStore.clearAuthData()
                    }
                }
                val currentState = _uiState.value
                // The kick event fires only for a room where play has not started, and only for
                // two exact message texts. During a game such errors only show the message.
                if (currentState.roomUuid != null && !currentState.gameStarted) {
                    if (errorMessage == "hahaha" || errorMessage == "Комната не найдена!") {
                        _kickedFromRoom.trySend(Unit)
                    }
                }
            }

            // A success that carries a message shows it as the success text. Every success clears
            // the error text and the loading flag.
            if (status == "success") {
                if (errorMessage.isNotEmpty()) {
                    _uiState.update { it.copy(
                        successMessage = errorMessage
                    ) }
                }

                _uiState.update { it.copy(
                    loadingAction = false,
                    errorMessage = ""
                ) }
            }

            // A game end needs both is_end and a losers array. The player's own result is derived
            // from the current playerUuid and bet in the state.
            if (isGameEnded && losersArray != null) {
                val losersList = List(losersArray.length()) { i -> losersArray.optString(i) }

                _uiState.update {
                    it.copy(
                        isEnd = true,
                        losers = losersList
                    )
                }

                val myId = _uiState.value.playerUuid

                var change = 0

                // Example: with a bet of 100 and the player's own uuid among the losers, change is
                // -100. Otherwise winnings {"p1": 150} with own uuid p1 gives +150. A missing or
                // zero entry leaves change at 0, with no animation and no transaction.
                if (losersList.contains(myId)) {
                    change = -_uiState.value.bet
                    _uiState.update {
                        it.copy(gameResultAnimation = change)
                    }
                } else {
                    if (winningsJson != null && myId != null) {
                        val calculatedWin = winningsJson.optInt(myId, 0)
                        if (calculatedWin > 0) {
                            change = calculatedWin
                            _uiState.update {
                                it.copy(gameResultAnimation = calculatedWin)
                            }
                        }
                    }
                }

                // A non-zero change is written as a transaction. roomUuid is read when the
                // coroutine runs, and "Unknown" is stored if it is null by then.
                if (change != 0) {
                    viewModelScope.launch {
                        val roomIdSnapshot = _uiState.value.roomUuid ?: "Unknown"

                        val tx = GameTransaction(
                            time = System.currentTimeMillis(),
                            amount = change,
                            isWin = change > 0,
                            roomUuid = roomIdSnapshot
                        )
                        dataStore.addTransaction(tx)

                        // When the frame had no balance, the stored balance is adjusted locally:
                        // 500 with a change of -100 becomes 400. When the frame had one, the block
                        // above has already stored the server's value.
                        if (newBalance == -1) {
                            val currentLocal = dataStore.balance.first()
                            dataStore.updateBalance(currentLocal + change)
                        }
                    }
                }
            }

            // Incoming emoji frames use the action send_emoji, while sendEmoji sends emodji. Both
            // the uuid and the emoji must be non-empty.
            if (action == "send_emoji") {
                val eUuid = json.optString("player_uuid", "")
                val eId = json.optString("emoji", "")
                if (eUuid.isNotEmpty() && eId.isNotEmpty()) {
                    showEmojiForPlayer(eUuid, eId)
                }
            }

            // Keeps the offered replay room uuid and shows a localized notice. An empty uuid is
            // ignored.
            if (action == "replay_available") {
                if (newRoomUuid.isNotEmpty()) {
                    _uiState.update {
                        it.copy(
                            replayRoomUuid = newRoomUuid,
                            successMessage = LanguageChanger.get("create_new_room")
                        )
                    }
                }
            }
            // A new room starts with only its creator. The game fields and player maps are reset
            // first, then the room is set with this player as creator and the ids are persisted
            // for a resume. Without both player_uuid and nickname the frame falls through and no
            // room is set up.
            if (action == "room_created") {
                if (playerUuid.isNotEmpty() && nickname.isNotEmpty()) {
                    resetGameStateOnly()

                    _uiState.update {
                        it.copy(
                            playersConnect = emptyMap(),
                            disconnectedPlayers = emptyMap(),
                            reconnectTimers = emptyMap(),
                            replayRoomUuid = null,
                        )
                    }

                    val newPlayers = mutableMapOf<String, String>()
                    newPlayers[playerUuid] = nickname

                    setRoomData(
                        roomUuid = roomUuid,
                        playerUuid = playerUuid,
                        players = newPlayers,
                        wJoker = withJokers,
                        betAmount = bet
                    )
                    saveRoomInfo(roomUuid, playerUuid)

                    _uiState.update {
                        it.copy(
                            connected = true,
                            gameStarted = false,
                            isEnd = false,
                            loadingAction = false
                        )
                    }
                    return
                }
            }

            // Applies a connect frame, for a first join and for a rejoin alike. Without
            // player_uuid and players_connected the frame falls through to the later branches.
            if (action == "connect") {
                if (playerUuid.isNotEmpty() && playersConnectJson != null) {

                    resetGameStateOnly()

                    _uiState.update {
                        it.copy(
                            connected = true,
                            roomUuid = roomUuid,
                            playerUuid = playerUuid,
                            isEnd = false,
                            bet = bet
                        )
                    }

                    val fullPlayersMap = mutableMapOf<String, String>()
                    playersConnectJson.keys().forEach { key ->
                        val nick = playersConnectJson.optString(key)
                        fullPlayersMap[key] = nick
                    }
                    val disconnectedSet = mutableSetOf<String>()
                    if (disconnectedArray != null) {
                        for (i in 0 until disconnectedArray.length()) {
                            disconnectedSet.add(disconnectedArray.optString(i))
                        }
                    }

                    val onlyConnected = mutableMapOf<String, String>()

                    val onlyDisconnected = mutableMapOf<String, String>()

                    // Example: players_connected {a: Ann, b: Bob} with players_disconnected [b]
                    // gives playersConnect {a: Ann} and disconnectedPlayers {b: Bob}. A
                    // disconnected uuid missing from players_connected is dropped, and the timers
                    // restart empty.
                    for ((uuid, name) in fullPlayersMap) {
                        if (disconnectedSet.contains(uuid)) {
                            onlyDisconnected[uuid] = name
                        } else {
                            onlyConnected[uuid] = name
                        }
                    }

                    _uiState.update { it.copy(
                        playersConnect = onlyConnected,
                        disconnectedPlayers = onlyDisconnected,
                        reconnectTimers = emptyMap()
                    ) }

                    saveRoomInfo(roomUuid, playerUuid)

                    // A hand in the frame means play is already under way, so the turn, joker
                    // mode, declared rank, hand, table count and sets are restored. playersConnect
                    // is set above before this, because updateSets keeps only the sets of known
                    // players.
                    if (handArray != null) {
                        _uiState.update {
                            it.copy(
                                gameStarted = true,
                                currentPlayer = currentPlayer,
                                withGameJoker = withJokers
                            )
                        }
                        if (declare > -1) {
                            _uiState.update {
                                it.copy(
                                    declaredRank = declare
                                )
                            }
                        }
                        updatePlayerHand(handArray)
                        // Only the number of table cards is kept, not their values.
                        _uiState.update { it.copy(tableCards = tableArray?.length() ?: 0) }
                        updateSets(setsArray)
                    }
                    _uiState.update {
                        it.copy(
                            loadingAction = false
                        )
                    }
                    return
                }
            }
            // Moves another player from the disconnected map back to the connected one and lifts
            // the game stop. A frame about the player's own uuid is not handled here.
            if (action == "player_reconnect") {
                if (playerUuid.isNotEmpty() && playerUuid != _uiState.value.playerUuid) {
                    val currentConnect = _uiState.value.playersConnect.toMutableMap()
                    currentConnect[playerUuid] = nickname
                    _uiState.update { it.copy(playersConnect = currentConnect, gameStop = false) }

                    val currentDisconnect = _uiState.value.disconnectedPlayers.toMutableMap()
                    currentDisconnect.remove(playerUuid)

                    _uiState.update {
                        it.copy(
                            successMessage = LanguageChanger.get("player_reconnect", mapOf("nickname" to nickname)),
                            disconnectedPlayers = currentDisconnect
                        )
                    }
                    return
                }
            }

            // Adds a newly joined player. The player's own uuid and frames without a nickname are
            // not handled here.
            if (action == "player_connect") {
                if (playerUuid.isNotEmpty() && playerUuid != _uiState.value.playerUuid &&
                    nickname.isNotEmpty()) {

                    val currentConnect = _uiState.value.playersConnect.toMutableMap()
                    currentConnect[playerUuid] = nickname
                    _uiState.update { it.copy(
                        playersConnect = currentConnect,
                        successMessage = LanguageChanger.get("player_connect", mapOf("nickname" to nickname))
                    ) }
                    return
                }
            }

            if (action == "player_disconnect") {
                if (playerDisconnect.isNotEmpty()) {
                    val currentConnect = _uiState.value.playersConnect.toMutableMap()

                    // The name is taken from playersConnect before the removal, falling back to a
                    // localized label for an unknown uuid.
                    val disconnectedName = currentConnect[playerDisconnect] ?: LanguageChanger.get("player_disconnect_label")

                    currentConnect.remove(playerDisconnect)
                    _uiState.update { it.copy(playersConnect = currentConnect) }
                    // A creator_uuid equal to the player's own uuid makes this client the creator.
                    // Any other value leaves isCreator unchanged.
                    if (creatorUuid == _uiState.value.playerUuid) {
                        _uiState.update { it.copy(isCreator = true) }
                    }

                    // Before play starts the player is just removed. During play they are kept as
                    // disconnected, and with is_stoped the game is paused and a countdown starts
                    // for them.
                    if (_uiState.value.gameStarted) {

                        val currentDis = _uiState.value.disconnectedPlayers.toMutableMap()
                        currentDis[playerDisconnect] = disconnectedName
                        _uiState.update { it.copy(disconnectedPlayers = currentDis) }

                        if (stopGame) {
                            _uiState.update { it.copy(gameStop = true) }
                            startReconnectTimer(playerDisconnect)
                        }
                    }

                    _uiState.update {
                        it.copy(
                            successMessage = LanguageChanger.get("player_disconnect", mapOf("nickname" to disconnectedName))
                        )
                    }
                    return
                }
            }

            // Result of a joker use: stores the is_lie outcome and clears the loading flag.
            // useJoker has already taken the joker out of the hand.
            if (action == "joker") {
                _uiState.update {
                    it.copy(
                        successMessage = LanguageChanger.get("joker_remove"),
                        isLieJoker = isLie,
                        loadingAction = false
                    )
                }
            }

            if (action == "game_started") {
                // Play starts only when the frame carries both the first player to move and a
                // hand.
                if (currentPlayer.isNotEmpty() && handArray != null) {
                    _uiState.update {
                        it.copy(
                            gameStarted = true,
                            currentPlayer = currentPlayer,
                            withGameJoker = withJokers,
                            successMessage = LanguageChanger.get("game_started")
                        )
                    }

                    updatePlayerHand(handArray)
                    updateSets(setsArray)
                    return
                }
            }

            // No check is made here. A missing hand or missing sets leave those fields as they
            // are, since both update helpers ignore null.
            if (action == "cards_distributed") {
                _uiState.update {
                    it.copy(
                        gameStop = false,
                        currentPlayer = currentPlayer
                    )
                }
                updatePlayerHand(handArray)
                updateSets(setsArray)
            }

            // A move sets the next player and shows the "your move" text only when that player is
            // this one. It keeps the last declared rank unless a new one is sent, and clears the
            // lie result of the previous check.
            if (action == "move") {
                if (currentPlayer.isNotEmpty() && handArray != null) {
                    _uiState.update { it.copy(currentPlayer = currentPlayer) }

                    if (_uiState.value.playerUuid == _uiState.value.currentPlayer) {
                        _uiState.update { it.copy(
                            successMessage = LanguageChanger.get("your_move")
                        ) }
                    } else {
                        _uiState.update { it.copy(
                            successMessage = ""
                        ) }
                    }
                    if (declare >= 0) {
                        _uiState.update {
                            it.copy(
                                declaredRank = declare
                            )
                        }
                    }
                    _uiState.update {
                        it.copy(
                            tableCards = tableArray?.length() ?: 0,
                            errorMessage = "",
                            lieLoser = null,
                            isLie = null,
                            isLieJoker = null,
                            loadingAction = false)
                    }

                    updatePlayerHand(handArray)
                    updateSets(setsArray)
                    return
                }
            }

            // Resolves a challenge: the declared rank and table count reset, and the loser and
            // is_lie result are stored.
            if (action == "check_lie") {
                if (currentPlayer.isNotEmpty() && handArray != null && loser != null) {
                    _uiState.update {
                        it.copy(
                            declaredRank = null,
                            currentPlayer = currentPlayer,
                            lieLoser = loser,
                            tableCards = 0,
                            isLie = isLie,
                            loadingAction = false
                        )
                    }

                    updatePlayerHand(handArray)
                    updateSets(setsArray)
                    // clearText runs last, so it also removes a success text that the status block
                    // set earlier in this same frame.
                    clearText()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Without this reset, a frame that failed to parse would leave the loading indicator
            // on.
            _uiState.update {
                it.copy(
                    loadingAction = false
                )
            }
        }
    }

    /**
     * Clears only the per-game fields. The room and player ids, bet, creator flag and player maps
     * stay, and room_created and connect then set those themselves.
     */
    private fun resetGameStateOnly() {
        _uiState.update { currentState ->
            currentState.copy(
                errorMessage = "",
                successMessage = "",
                gameStarted = false,
                playerHand = emptyList(),
                declaredRank = null,
                currentPlayer = null,
                lieLoser = null,
                tableCards = 0,
                isEnd = false,
                losers = emptyList(),
                sets = emptyList(),
                gameStop = false,
                isLie = null,
                isLieJoker = null,
                replayRoomUuid = null
            )
        }
    }
    /**
     * Called only for room_created, so the player becomes the creator here.
     */
    private fun setRoomData(
        roomUuid: String,
        playerUuid: String,
        players: Map<String, String>,
        wJoker: Boolean,
        betAmount: Int
    ) {
        _uiState.update {
            it.copy(
                isCreator = true,
                roomUuid = roomUuid,
                playerUuid = playerUuid,
                playersConnect = players,
                withGameJoker = wJoker,
                bet = betAmount
            )
        }
    }

    /**
     * A null array leaves the hand as it was, and a value that is not a number becomes 0.
     */
    private fun updatePlayerHand(pHand: JSONArray?) {
        if (pHand != null) {
            val hand = List(pHand.length()) { i -> pHand.optInt(i) }
            _uiState.update { it.copy(playerHand = hand) }
        }
    }

    /**
     * Each set entry is an object whose first key names the owner. Its value lists cards either as
     * numbers or as nested arrays, which are flattened. Null input keeps the current sets.
     */
    private fun updateSets(gSets: JSONArray?) {
        if (gSets == null) return
        val parsedSets = mutableListOf<Pair<String, List<Int>>>()
        for (j in 0 until gSets.length()) {
            val setObj = gSets.optJSONObject(j) ?: continue
            val playerName = setObj.keys().asSequence().firstOrNull() ?: continue
            val cardsArray = setObj.optJSONArray(playerName) ?: continue

            val flatList = mutableListOf<Int>()

            // Example: {"p1": [[1, 2], [3]]} and {"p1": [1, 2, 3]} both give p1 with [1, 2, 3]. An
            // entry with no cards is dropped.
            for (i in 0 until cardsArray.length()) {
                val inner = cardsArray.optJSONArray(i)
                if (inner != null) {
                    for (k in 0 until inner.length()) {
                        flatList.add(inner.optInt(k))
                    }
                } else {
                    flatList.add(cardsArray.optInt(i))
                }
            }

            if (flatList.isNotEmpty()) {
                parsedSets.add(playerName to flatList)
            }
        }

        // Only the sets of players found in playersConnect or disconnectedPlayers are kept, so
        // callers must update those maps first.
        val currentActivePlayers = _uiState.value.playersConnect.keys + _uiState.value.disconnectedPlayers.keys

        val filteredSets = parsedSets.filter { (playerName, _) ->
            playerName in currentActivePlayers
        }

        _uiState.update { it.copy(sets = filteredSets) }
    }

    /**
     * Plays the first joker in hand, value 52 or 53, against the cards on the table. Without a
     * joker, or with an empty table, it only sets an error text and sends nothing.
     */
    fun useJoker() {
        val hand = _uiState.value.playerHand
        val jokerId = hand.firstOrNull { it == 52 || it == 53 }

        if (jokerId == null) {
            _uiState.update { it.copy(errorMessage = LanguageChanger.get("joker_null")) }
        } else if (_uiState.value.tableCards == 0) {
            _uiState.update { it.copy(errorMessage = LanguageChanger.get("table_null")) }
        } else {
            // The joker leaves the hand locally before the request goes out. minus removes one
            // occurrence, so [3, 52, 53] becomes [3, 53].
            val newHand = hand.minus(jokerId)
            _uiState.update { it.copy(playerHand = newHand) }
            viewModelScope.launch {
                val json = baseJson("check_lie")
                json.put("is_joker", true)
                sendSafe(json)
            }
        }
    }

    /**
     * Counts down a disconnected player's time in reconnectTimers. It stops early once the player
     * leaves disconnectedPlayers, and removes their entry either way.
     */
    private fun startReconnectTimer(playerUuid: String) {
        viewModelScope.launch {
            // 30 down to 0 gives 31 values one second apart, so the entry shows 30 first and is
            // gone after about 31 s.
            for (i in 30 downTo 0) {
                val currentTimers = _uiState.value.reconnectTimers.toMutableMap()
                currentTimers[playerUuid] = i

                _uiState.update { it.copy(reconnectTimers = currentTimers) }

                delay(1000)
                if (!_uiState.value.disconnectedPlayers.containsKey(playerUuid)) {
                    currentTimers.remove(playerUuid)
                    _uiState.update { it.copy(reconnectTimers = currentTimers) }
                    return@launch
                }
            }
            val timersToClean = _uiState.value.reconnectTimers.toMutableMap()
            timersToClean.remove(playerUuid)
            _uiState.update { it.copy(reconnectTimers = timersToClean) }
        }
    }

    /**
     * Asks the server whether a resume into this room is allowed.
     */
    private suspend fun hasReconnectSync(
        playerUuid: String,
        roomUuid: String,
        nickname: String,
    ): Boolean {
        val json = JSONObject().apply {
            put("action", "has_reconnect")
            put("room_uuid", roomUuid)
            put("player_uuid", playerUuid)
            put("nickname", nickname)
        }

        val response = awaitServerResponse("has_reconnect") {
            sendSafe(json)
        }

        // No reply, a failed send or a missing key all count as false.
        return response?.optBoolean("has_reconnect", false) ?: false
    }

    /**
     * Asks whether the player is still a member of the room. The reply is matched by the
     * check_in_room action or key, and the answer is read from in_room.
     */
    internal suspend fun checkIfInRoomSync(
        playerUuid: String,
        roomUuid: String,
        nickname: String
    ): Boolean {
        val json = JSONObject().apply {
            put("action", "check_in_room")
            put("room_uuid", roomUuid)
            put("player_uuid", playerUuid)
            put("nickname", nickname)
        }

        val response = awaitServerResponse("check_in_room") {
            sendSafe(json)
        }

        return response?.optBoolean("in_room", false) ?: false
    }

    /**
     * Requests a new room. It does nothing while a request is loading or while already connected
     * to a room. Jokers are sent as 1 or 0, and isCreator is set once sendSafe returns, whatever
     * its result.
     */
    fun createRoom(playersCount: Int, withJokers: Boolean, bet: Int, isPrivate: Boolean) {
        viewModelScope.launch {
            if (uiState.value.loadingAction || uiState.value.connected) return@launch

            val nick = dataStore.nickname.first()
            val json = JSONObject()
            json.put("action", "create")
            json.put("players_count", playersCount)
            json.put("with_jokers", if (withJokers) 1 else 0)
            json.put("nickname", nick)
            json.put("bet", bet)
            json.put("is_private", isPrivate)
            sendSafe(json)
            _uiState.update { it.copy(isCreator = true) }

        }
    }
    /**
     * The reply's rooms array becomes openRooms in handleServerMessage.
     */
    fun getOpenRooms() {
        viewModelScope.launch {
            val json = JSONObject()
            json.put("action", "get_open_rooms")
            sendSafe(json)
        }
    }
    /**
     * Asks for a replay of the current room. It needs both a room and a player uuid in the state,
     * and no request loading. The offered room comes back as replay_available.
     */
    fun createReplayGame() {
        viewModelScope.launch {
            if (uiState.value.loadingAction) return@launch

            val currentRoom = uiState.value.roomUuid ?: return@launch
            val currentPlayer = uiState.value.playerUuid ?: return@launch
            val nick = dataStore.nickname.first()

            val json = JSONObject()
            json.put("action", "create_replay")
            json.put("room_uuid", currentRoom)
            json.put("player_uuid", currentPlayer)
            json.put("nickname", nick)
            sendSafe(json)
        }
    }

    /**
     * Joins the replay room with player_uuid sent as JSON null instead of the player's old uuid.
     */
    fun joinReplayGame(newRoomUuid: String) {
        viewModelScope.launch {
            if (uiState.value.loadingAction) return@launch
            val nick = dataStore.nickname.first()

            val json = JSONObject()
            json.put("action", "connect")
            json.put("room_uuid", newRoomUuid)
            json.put("player_uuid", JSONObject.NULL)
            json.put("nickname", nick)

            sendSafe(json)
        }
    }

    /**
     * A null or empty player uuid is sent as explicit JSON null. Invites call this with the stored
     * uuid, and so does the resume path.
     */
    fun connectRoom(room: String, player: String?) {
        viewModelScope.launch {

            val nick = dataStore.nickname.first()

            val json = JSONObject()
            json.put("action", "connect")
            json.put("room_uuid", room)
            if (player.isNullOrEmpty()) {
                json.put("player_uuid", JSONObject.NULL)
            } else {
                json.put("player_uuid", player)
            }
            json.put("nickname", nick)
            sendSafe(json)
        }
    }

    fun move(cards: List<Int>, declaredRank: Int?) {
        viewModelScope.launch {
            val json = baseJson("move")
            json.put("cards", JSONArray(cards))
            // declare_rank is added only when it is given.
            if (declaredRank != null) json.put("declare_rank", declaredRank)
            sendSafe(json)
        }
    }

    fun checkLie(isBelieve: Boolean?, isJoker: Boolean?) {
        viewModelScope.launch {
            val json = baseJson("check_lie")
            // Each flag is sent only when it is not null.
            if (isBelieve != null) json.put("is_believe", isBelieve)
            if (isJoker != null) json.put("is_joker", isJoker)
            sendSafe(json)
        }
    }

    fun startGame() {
        viewModelScope.launch {
            val json = baseJson("start")
            sendSafe(json)
        }
    }

    /**
     * The room and player uuid come from the current state. When either is null, org.json leaves
     * that key out.
     */
    private fun baseJson(action: String): JSONObject {
        return JSONObject().apply {
            put("action", action)
            put("room_uuid", _uiState.value.roomUuid)
            put("player_uuid", _uiState.value.playerUuid)
        }
    }

    /**
     * Closes the socket and stops frame handling, passing manual through to the client.
     */
    fun close(manual: Boolean = true) {
        viewModelScope.launch {
            // NonCancellable lets cleanup finish even if the scope is cancelled meanwhile. After
            // this, no further server frames are handled until the next request (sendSafe).
            withContext(NonCancellable) {
                try {
                    ws.close(manual = manual)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                messageCollectionJob?.cancel()
                messageCollectionJob = null

                // The queue is emptied, so nothing from before the close is sent on the next
                // connect.
                pendingRequests.clear()
                // The fresh state has no roomUuid, so the next connection does not start a resume.
                _uiState.value = GameUiState()
            }
        }
    }

    /**
     * Joins a room from an invite. It is ignored while a request is loading or when already in
     * that room. The stored player uuid may be null, and connectRoom then sends JSON null.
     */
    fun handleNewRoomInvite(roomId: String) {
        viewModelScope.launch {
            if (uiState.value.loadingAction) return@launch
            if (_uiState.value.roomUuid == roomId) return@launch

            val pid = dataStore.playerUuid.first()
            val name = dataStore.nickname.first()

            // Signed in means a stored account (player id); the room's player uuid may not exist yet.
            if (dataStore.playerId.first() == null || name.isNullOrEmpty()) {
                _uiState.update {
                    it.copy(errorMessage = LanguageChanger.get("player_not_authentication"))
                }
                return@launch
            }

            resetGameStateOnly()

            // The room uuid and the creator flag are cleared before the connect request. The
            // navigation flag is set before the server answers.
            _uiState.update { it.copy(roomUuid = null, isCreator = false) }

            connectRoom(roomId, pid)
            _shouldNavigateGame.value = true
        }
    }

    /**
     * Read and reset together, so each time the flag is set it causes one navigation.
     */
    fun consumeShouldNavigateGame(): Boolean {
        val value = _shouldNavigateGame.value
        _shouldNavigateGame.value = false
        return value
    }

    /**
     * Unlike close, this leaves frame collection running. It resets through clearData, which also
     * clears the stored room info.
     */
    fun resetConnection() {
        viewModelScope.launch {
            try {
                ws.close(manual = true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            clearData()
            clearText()
        }
    }

    fun resetReconnectState() {
        // Sets NO_DATA, which is not the starting value NONE.
        _reconnectState.value = ReconnectState.NO_DATA
    }

    /**
     * Shows an emoji for 3 s, and a later emoji from the same player replaces it.
     */
    fun showEmojiForPlayer(playerUuid: String, emojiId: String) {
        viewModelScope.launch {
            val current = _uiState.value.activeEmojis.toMutableMap()
            current[playerUuid] = emojiId
            _uiState.update { it.copy(activeEmojis = current) }

            delay(3_000)

            val currentAfterDelay = _uiState.value.activeEmojis.toMutableMap()
            // Example: "a" at 0 s, then "b" at 1 s. At 3 s the first check sees "b" and keeps it.
            if (currentAfterDelay[playerUuid] == emojiId) {
                currentAfterDelay.remove(playerUuid)
                _uiState.update { it.copy(activeEmojis = currentAfterDelay) }
            }
        }
    }

    fun sendEmoji(emojiId: String) {
        viewModelScope.launch {
            val json = baseJson("emodji")
            json.put("emoji", emojiId)
            json.put("room_uuid", uiState.value.roomUuid)
            json.put("player_uuid", _uiState.value.playerUuid)
            sendSafe(json)
        }
    }

    /**
     * Called directly because viewModelScope is cancelled when the view model is cleared, so a
     * launched close would not run.
     */
    override fun onCleared() {
        super.onCleared()
        try {
            ws.close(true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Closes the socket and resets the state and the stored room, then calls onExit 300 ms later
     * on the same coroutine.
     */
    fun exitToMenu(onExit: () -> Unit) {
        viewModelScope.launch {
            ws.close(manual = true)
            clearData()
            delay(300)
            onExit()
        }
    }
}

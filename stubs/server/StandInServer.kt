/*
 * Stand-in for the game server, which is not rebuilt here (the real one can't be had). A small
 * in-memory server on 127.0.0.1 that answers what the app's own code sends: the HTTP API of
 * network/ApiController.kt and the WebSocket game protocol of network/handling/GameViewModel.kt.
 * It keeps the fewest rules the app's jobs need: accounts and friends; rooms, a deal, moves, lie
 * checks (jokers wild), completed sets of four, the end of a game with winnings and balances.
 * Every reply is computed from the requests; nothing is canned. Built on okhttp3 mockwebserver.
 *
 * start() serves on a free port and points the app at itself through the settings
 * bluff.api.url and bluff.ws.url (system properties). GET /game answers `version`, by default
 * the system property standin.version or else the app's current "1.4.0".
 */
package standin

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.util.Timer
import java.util.UUID
import kotlin.concurrent.schedule
import kotlin.random.Random

class StandInServer(
    private val version: String = System.getProperty("standin.version", "1.4.0"),
    private val random: Random = System.getProperty("standin.seed")?.let { Random(it.toLong()) } ?: Random.Default,
    private val reconnectMillis: Long = 30_000
) : Dispatcher() {

    class Account(val id: Int, var name: String, val token: String, val createdAt: Long) {
        var lastActive = now()
        var balance = 100
        var fcmToken: String? = null
        val friends = mutableSetOf<Int>()
        val requests = linkedSetOf<Int>()
        /** Rooms this player was invited to: what the real server would push to the phone. */
        val invites = mutableListOf<String>()
    }

    class Seat(val uuid: String, val nickname: String, val account: Account?, var socket: WebSocket?) {
        val hand = mutableListOf<Int>()
        val sets = mutableListOf<List<Int>>()
        var left = false
    }

    class Room(val code: String, var creator: String, val size: Int, val withJokers: Boolean, val bet: Int, val isPrivate: Boolean) {
        val seats = linkedMapOf<String, Seat>()
        var started = false
        var ended = false
        var current: String? = null
        var declared: Int? = null
        val table = mutableListOf<Int>()
        var lastMove = listOf<Int>()
        var lastMover: String? = null
    }

    private val server = MockWebServer()
    private val timer = Timer("stand-in", true)
    val accounts = linkedMapOf<Int, Account>()
    val rooms = linkedMapOf<String, Room>()

    val port get() = server.port

    fun start(): StandInServer {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("bluff.api.url", "http://127.0.0.1:${server.port}")
        System.setProperty("bluff.ws.url", "ws://127.0.0.1:${server.port}/ws")
        return this
    }

    @Volatile private var stopped = false

    /** A stalled network, as the host sets it: pings get no pong and a new socket waits until it ends. */
    @Volatile var stalled = false

    fun stop() {
        stopped = true
        timer.cancel()
        server.shutdown()
        System.clearProperty("bluff.api.url")
        System.clearProperty("bluff.ws.url")
    }

    // ---------------------------------------------------------------- HTTP

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return error(400, "Плохой запрос")
        if (url.encodedPath.endsWith("/ws")) {
            while (stalled) Thread.sleep(50)
            return MockResponse().withWebSocketUpgrade(Session())
        }
        val bearer = request.getHeader("Authorization")
        if (bearer == null || !bearer.startsWith("Bearer ") || bearer.length <= 7) return error(401, "Нет ключа приложения")
        val text = request.body.readUtf8()
        println("stand-in: ${request.method} ${url.encodedPath} $text")
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        return synchronized(this) { route(request.method ?: "GET", url.encodedPath, url.queryParameter("token"), body) }
    }

    private fun route(method: String, path: String, token: String?, body: JSONObject): MockResponse {
        when ("$method $path") {
            "GET /game" -> return ok(JSONObject().put("message", "Bluff stand-in").put("version", version))
            "POST /game/players/register" -> {
                val name = body.optString("name").trim()
                if (name.isEmpty()) return error(400, "Никнейм пуст")
                val account = Account(accounts.size + 1, name, UUID.randomUUID().toString().replace("-", ""), now())
                accounts[account.id] = account
                return ok(JSONObject().put("id", account.id).put("token", account.token).put("register", account.createdAt))
            }
            "POST /game/players/login" -> {
                val account = accounts[body.optInt("player_id", -1)]
                if (account == null || account.token != body.optString("token")) {
                    return error(401, "Неверный ID или токен", body.optInt("player_id", -1).takeIf { it > 0 })
                }
                account.lastActive = now()
                return ok(JSONObject().put("status", "success").put("player", JSONObject().put("id", account.id)
                    .put("name", account.name).put("last_active", account.lastActive).put("create_at", account.createdAt)))
            }
            "POST /game/players/friend_public_profile" ->
                return accounts[body.optInt("friend_id", -1)]?.let { ok(profile(it)) } ?: error(404, "Игрок не найден")
        }
        val me = accounts.values.firstOrNull { it.token == token } ?: return error(401, "Неверный токен игрока")
        me.lastActive = now()
        val other = accounts[body.optInt("friend_id", -1)]
        return when ("$method $path") {
            "GET /game/players/balance" -> ok(JSONObject().put("balance", me.balance))
            "POST /game/players/nickname-change" -> {
                val nickname = body.optString("nickname").trim()
                if (nickname.length < 2) ok(JSONObject().put("status", "error").put("message", "Никнейм короче двух символов"))
                else {
                    me.name = nickname
                    ok(JSONObject().put("status", "success").put("message", "Никнейм изменён"))
                }
            }
            "POST /game/players/update-fcm-token" -> {
                me.fcmToken = body.optString("fcmToken")
                MockResponse().setBody("true")
            }
            "GET /game/friends/list" -> ok(JSONObject().put("friends", JSONArray(me.friends.mapNotNull { accounts[it] }.map {
                JSONObject().put("id", it.id).put("name", it.name).put("last_active", it.lastActive)
            })))
            "GET /game/friends/received-requests" ->
                ok(JSONObject().put("requests", JSONArray(me.requests.mapNotNull { accounts[it] }.map { profile(it) })))
            "POST /game/friends/send-request" -> when {
                other == null -> error(404, "Игрок не найден")
                other == me -> action(false, "Нельзя добавить себя")
                other.id in me.friends -> action(false, "Уже в друзьях")
                // A request to someone who has asked already makes them friends.
                me.requests.remove(other.id) -> { me.friends += other.id; other.friends += me.id; action(true) }
                else -> { other.requests += me.id; action(true) }
            }
            "POST /game/friends/accept" -> if (other != null && me.requests.remove(other.id)) {
                me.friends += other.id; other.friends += me.id; action(true)
            } else action(false, "Заявки нет")
            "POST /game/friends/reject" -> action(other != null && me.requests.remove(other.id), "Заявки нет")
            "POST /game/friends/remove" -> if (other != null && me.friends.remove(other.id)) {
                other.friends -= me.id; action(true)
            } else action(false, "Не в друзьях")
            "POST /game/friends/view" -> if (other != null && other.id in me.friends) ok(profile(other)) else error(404, "Не в друзьях")
            "POST /game/friends/invite" -> if (other != null && other.id in me.friends) {
                other.invites += body.optString("room_id"); MockResponse().setBody("true")
            } else error(404, "Не в друзьях")
            else -> error(404, "Нет такого запроса")
        }
    }

    private fun profile(a: Account) = JSONObject().put("id", a.id).put("name", a.name).put("last_active", a.lastActive)
        .put("create_at", a.createdAt).put("friends_count", a.friends.size)

    private fun action(success: Boolean, error: String? = null) =
        ok(JSONObject().put("success", success).apply { if (!success) put("error", error) })

    private fun ok(json: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString())

    private fun error(code: Int, message: String, playerId: Int? = null) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(JSONObject().put("status", "error").put("message", message).apply { if (playerId != null) put("player_id", playerId) }.toString())

    // ---------------------------------------------------------------- WebSocket

    private inner class Session : WebSocketListener() {
        var room: Room? = null
        var seat: Seat? = null
        var socket: WebSocket? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@StandInServer) {
            val frame = JSONObject(text)
            accounts.values.firstOrNull { it.token == frame.optString("token") }?.lastActive = now()
            if (frame.optString("action") == "ping") {
                if (!stalled) webSocket.send("""{"status":"pong"}""")
                return@synchronized
            }
            if (!frame.optString("tokens").startsWith("Bearer ")) return@synchronized fail(webSocket, "Нет ключа приложения")
            try {
                handle(webSocket, frame)
            } catch (e: GameError) {
                fail(webSocket, e.message ?: "")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            synchronized(this@StandInServer) { leave() }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(this@StandInServer) { leave() }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(this@StandInServer) { leave() }

        private fun handle(ws: WebSocket, frame: JSONObject) {
            val account = accounts[frame.optInt("player_id", -1)]?.takeIf { it.token == frame.optString("token") }
            val nickname = frame.optString("nickname").ifEmpty { account?.name ?: "Игрок" }
            val uuid = if (frame.isNull("player_uuid")) "" else frame.optString("player_uuid")
            when (frame.optString("action")) {
                "create" -> {
                    account ?: throw GameError("Войдите в аккаунт")
                    leave()
                    val room = Room(newCode(), "", frame.optInt("players_count", 2).coerceIn(2, 10),
                        frame.optInt("with_jokers", 0) == 1, frame.optInt("bet", 0), frame.optBoolean("is_private"))
                    rooms[room.code] = room
                    sit(ws, room, Seat(UUID.randomUUID().toString(), nickname, account, ws))
                    room.creator = seat!!.uuid
                    ws.send(roomCreated(room, seat!!).toString())
                }
                "get_open_rooms" -> ws.send(success().put("rooms", JSONArray(rooms.values.filter { !it.isPrivate && !it.started }.map {
                    JSONObject().put("room_uuid", it.code).put("bet", it.bet).put("creator", it.seats[it.creator]?.nickname ?: "")
                })).toString())
                "connect" -> {
                    account ?: throw GameError("Войдите в аккаунт")
                    val room = rooms[frame.optString("room_uuid")] ?: throw GameError("Комната не найдена!")
                    val back = room.seats[uuid]
                    if (back == null) {
                        if (room.started) throw GameError("Игра уже идёт")
                        if (room.seats.size >= room.size) throw GameError("Комната заполнена")
                    }
                    if (seat != back) leave()
                    val joined = back ?: Seat(UUID.randomUUID().toString(), nickname, account, ws)
                    joined.socket = ws
                    joined.left = false
                    sit(ws, room, joined)
                    ws.send(connected(room, joined).toString())
                    val note = JSONObject().put("action", if (back != null) "player_reconnect" else "player_connect")
                        .put("player_uuid", joined.uuid).put("nickname", joined.nickname)
                    others(room, joined).forEach { it.socket?.send(note.toString()) }
                }
                "start" -> {
                    val (room, me) = seated()
                    if (me.uuid != room.creator) throw GameError("Начать может только создатель")
                    if (room.started && !room.ended) throw GameError("Игра уже идёт")
                    if (room.seats.size < 2) throw GameError("Нужно хотя бы два игрока")
                    deal(room)
                    room.seats.values.forEach { s -> s.socket?.send(state(room, s, "game_started").toString()) }
                }
                "move" -> move(frame)
                "check_lie" -> checkLie(frame)
                "emodji" -> {
                    val (room, me) = seated()
                    val emoji = success().put("action", "send_emoji").put("player_uuid", me.uuid).put("emoji", frame.optString("emoji"))
                    room.seats.values.forEach { it.socket?.send(emoji.toString()) }
                }
                "create_replay" -> {
                    val (old, me) = seated()
                    if (!old.ended) throw GameError("Игра ещё не окончена")
                    if (me.uuid != old.creator) throw GameError("Переиграть может только создатель")
                    val room = Room(newCode(), "", old.size, old.withJokers, old.bet, old.isPrivate)
                    rooms[room.code] = room
                    leave()
                    sit(ws, room, Seat(UUID.randomUUID().toString(), me.nickname, me.account, ws))
                    room.creator = seat!!.uuid
                    ws.send(roomCreated(room, seat!!).toString())
                    val offer = success().put("action", "replay_available").put("new_room_uuid", room.code)
                    old.seats.values.forEach { it.socket?.send(offer.toString()) }
                }
                "has_reconnect" -> ws.send(success().put("has_reconnect", rooms[frame.optString("room_uuid")]?.seats?.containsKey(uuid) == true).toString())
                "check_in_room" -> ws.send(success().put("action", "check_in_room").put("in_room", rooms[frame.optString("room_uuid")]?.seats?.containsKey(uuid) == true).toString())
                else -> throw GameError("Неизвестное действие")
            }
        }

        private fun sit(ws: WebSocket, room: Room, s: Seat) {
            room.seats[s.uuid] = s
            this.room = room
            this.seat = s
            s.socket = ws
        }

        private fun seated(): Pair<Room, Seat> {
            val room = room?.takeIf { rooms[it.code] === it } ?: throw GameError("Комната не найдена!")
            return room to (seat ?: throw GameError("Комната не найдена!"))
        }

        private fun move(frame: JSONObject) {
            val (room, me) = seated()
            if (!room.started || room.ended || room.current != me.uuid) throw GameError("Сейчас не ваш ход")
            val cards = frame.optJSONArray("cards")?.let { a -> List(a.length()) { a.optInt(it) } } ?: emptyList()
            if (cards.isEmpty() || !me.hand.containsAll(cards) || cards.toSet().size != cards.size) throw GameError("Таких карт нет")
            if (room.table.isEmpty()) {
                val rank = frame.optInt("declare_rank", -1)
                if (rank !in 0..12) throw GameError("Назовите ранг")
                room.declared = rank
            }
            me.hand.removeAll(cards)
            room.table += cards
            room.lastMove = cards
            room.lastMover = me.uuid
            room.current = next(room, me.uuid)
            finish(room, "move", null)
        }

        private fun checkLie(frame: JSONObject) {
            val (room, me) = seated()
            if (!room.started || room.ended) throw GameError("Игра не идёт")
            val joker = frame.optBoolean("is_joker")
            if (!joker && frame.optBoolean("is_believe")) {
                seat?.socket?.send(success().toString())
                return
            }
            val mover = room.lastMover?.let { room.seats[it] }
            if (room.table.isEmpty() || mover == null || mover == me) throw GameError("Нечего проверять")
            if (joker) me.hand.remove(me.hand.firstOrNull { it >= 52 } ?: throw GameError("У вас нет джокера"))
            // A joker in a move stands for any rank.
            val lie = room.lastMove.any { it < 52 && it / 4 != room.declared }
            val loser = when {
                lie -> mover
                joker -> null
                else -> me
            }
            loser?.hand?.addAll(room.table)
            loser?.let { collectSets(it) }
            room.table.clear()
            room.declared = null
            room.lastMover = null
            // Whoever was right moves next: the checker after a lie or a joker, else the one checked.
            room.current = if (loser == me) next(room, mover.uuid, true) else next(room, me.uuid, true)
            if (joker) {
                val note = success().put("action", "joker").put("is_lie", lie)
                room.seats.values.forEach { it.socket?.send(note.toString()) }
            }
            finish(room, "check_lie") { it.put("loser", loser?.uuid ?: "").put("is_lie", lie) }
        }

        /** Sends each seat its view after an action, with the end of the game when one player is left. */
        private fun finish(room: Room, action: String, extra: ((JSONObject) -> Unit)?) {
            val inPlay = room.seats.values.filter { it.hand.isNotEmpty() || it.uuid == room.lastMover }
            val winnings = JSONObject()
            if (inPlay.size <= 1) {
                room.ended = true
                val winners = room.seats.values - inPlay.toSet()
                val share = if (winners.isEmpty()) 0 else room.bet * inPlay.size / winners.size
                inPlay.forEach { it.account?.let { a -> a.balance -= room.bet } }
                winners.forEach { w -> w.account?.let { a -> a.balance += share }; winnings.put(w.uuid, share) }
            }
            room.seats.values.forEach { s ->
                val json = state(room, s, action)
                extra?.invoke(json)
                if (room.ended) {
                    json.put("is_end", true).put("losers", JSONArray(inPlay.map { it.uuid })).put("winnings", winnings)
                    s.account?.let { json.put("balance", it.balance) }
                }
                s.socket?.send(json.toString())
            }
        }

        private fun fail(ws: WebSocket, message: String) {
            ws.send(JSONObject().put("status", "error").put("message", message).toString())
        }

        /** A closed socket: out of a lobby at once; in a game the seat waits reconnectMillis for its player. */
        fun leave() {
            val room = room ?: return
            val me = seat ?: return
            this.room = null
            this.seat = null
            // A seat taken over by a newer connection, or a room that is gone, is left alone.
            if (me.socket !== socket || rooms[room.code] !== room) return
            me.socket = null
            val playing = room.started && !room.ended
            if (playing) {
                me.left = true
                if (!stopped) timer.schedule(reconnectMillis) {
                    synchronized(this@StandInServer) { if (me.left && !room.ended) abandon(room, me) }
                }
            } else {
                room.seats.remove(me.uuid)
                if (room.seats.isEmpty()) {
                    rooms.remove(room.code)
                    return
                }
                if (room.creator == me.uuid) room.creator = room.seats.keys.first()
            }
            val note = JSONObject().put("action", "player_disconnect").put("disconnect", me.uuid)
                .put("creator_uuid", room.creator).put("is_stoped", playing)
            room.seats.values.forEach { it.socket?.send(note.toString()) }
        }

        /** A player who did not come back loses the game; the others share the bet. */
        private fun abandon(room: Room, gone: Seat) {
            room.ended = true
            val winners = room.seats.values.filter { it != gone }
            val share = room.bet / winners.size
            gone.account?.let { it.balance -= room.bet }
            val winnings = JSONObject()
            winners.forEach { w -> w.account?.let { it.balance += share }; winnings.put(w.uuid, share) }
            winners.forEach { s ->
                val json = success().put("is_end", true).put("losers", JSONArray(listOf(gone.uuid))).put("winnings", winnings)
                s.account?.let { json.put("balance", it.balance) }
                s.socket?.send(json.toString())
            }
        }
    }

    private class GameError(message: String) : Exception(message)

    private fun success() = JSONObject().put("status", "success")

    private fun others(room: Room, me: Seat) = room.seats.values.filter { it != me }

    /** The first seat in seating order after `from` (or `from` itself first) that still holds cards. */
    private fun next(room: Room, from: String, includeFrom: Boolean = false): String {
        val order = room.seats.keys.toList()
        val start = order.indexOf(from)
        val after = (1 until order.size).map { order[(start + it) % order.size] }
        return (if (includeFrom) listOf(from) + after else after).firstOrNull { room.seats[it]!!.hand.isNotEmpty() } ?: from
    }

    private fun deal(room: Room) {
        val deck = ((0 until 52) + if (room.withJokers) listOf(52, 53) else emptyList()).shuffled(random)
        room.seats.values.forEach { it.hand.clear(); it.sets.clear() }
        val seats = room.seats.values.toList()
        deck.forEachIndexed { i, card -> seats[i % seats.size].hand += card }
        seats.forEach { collectSets(it) }
        room.started = true
        room.ended = false
        room.table.clear()
        room.declared = null
        room.lastMover = null
        room.current = room.creator
    }

    /** Four cards of one rank leave the hand as a completed set. */
    private fun collectSets(s: Seat) {
        s.hand.filter { it < 52 }.groupBy { it / 4 }.values.filter { it.size == 4 }.forEach { set ->
            s.hand.removeAll(set)
            s.sets += set.sorted()
        }
    }

    private fun roomCreated(room: Room, s: Seat) = success().put("action", "room_created").put("room_uuid", room.code)
        .put("player_uuid", s.uuid).put("nickname", s.nickname).put("bet", room.bet).put("with_jokers", room.withJokers)

    private fun connected(room: Room, s: Seat): JSONObject {
        val json = if (room.started && !room.ended) state(room, s, "connect") else success().put("action", "connect")
        return json.put("room_uuid", room.code).put("player_uuid", s.uuid).put("bet", room.bet).put("with_jokers", room.withJokers)
            .put("players_connected", JSONObject().apply { room.seats.values.forEach { put(it.uuid, it.nickname) } })
            .put("players_disconnected", JSONArray(room.seats.values.filter { it.left }.map { it.uuid }))
    }

    /** One seat's view of a running game: its hand, the table size, whose move, counts and sets. */
    private fun state(room: Room, s: Seat, action: String) = success().put("action", action)
        .put("hand", JSONArray(s.hand))
        .put("table", JSONArray(List(room.table.size) { 0 }))
        .put("current_move", room.current ?: "")
        .put("with_jokers", room.withJokers)
        .put("cards_count", JSONObject().apply { room.seats.values.forEach { put(it.uuid, it.hand.size) } })
        .put("sets", JSONArray(room.seats.values.filter { it.sets.isNotEmpty() }.map { o -> JSONObject().put(o.uuid, JSONArray(o.sets.map { JSONArray(it) })) }))
        .apply { room.declared?.let { put("declare_rank", it) } }

    private fun newCode(): String {
        val letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        while (true) {
            val code = String(CharArray(5) { letters[random.nextInt(letters.length)] })
            if (code !in rooms) return code
        }
    }

    companion object {
        fun now() = System.currentTimeMillis() / 1000
    }
}

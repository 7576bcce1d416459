/*
 * End-to-end tests that drive MainActivity through Compose test rules, while further accounts act
 * through OtherPlayer sockets on host.server. In every class AppHost is rule order 0 and the
 * compose rule order 1, so the host rule wraps the compose rule. Each test launches the app,
 * registers through its UI, registers the other accounts on the server, then acts on screen.
 * Checks mix three sources: what the screen shows, what the server's state holds (read under its
 * lock), and the frames OtherPlayer has received. The top-level helpers read the view model's
 * state and chain room creation, a join and the game start, for use by other tests too.
 */
package com.quanevel

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ActivityScenario
import com.quanevel.network.handling.GameUiState
import com.quanevel.screens.game.cardName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's game state, as its screens see it. */
fun ActivityScenario<MainActivity>.game(): GameUiState {
    // Set inside onActivity, which runs the block on the main thread before returning, so state is
    // set by the time it is returned.
    lateinit var state: GameUiState
    onActivity { state = it.vm.uiState.value }
    return state
}

/** Creates a room from the menu with the create screen's defaults and waits for the lobby. */
fun ComposeTestRule.createRoomInApp() {
    // The first "Create room" node is the menu button.
    onNodeWithText("Создать комнату").performClick()
    waitForText("Количество игроков")
    // On the create screen the text appears twice; index 1 is the button that confirms with the
    // defaults.
    onAllNodesWithText("Создать комнату")[1].tap()
    // Substring match, because the lobby shows the code after this label.
    waitForText("Код комнаты", substring = true)
}

/** Creates a room in the app, lets the other player join, starts the game; returns the room code. */
fun ComposeTestRule.startGameInApp(app: ActivityScenario<MainActivity>, other: OtherPlayer): String {
    createRoomInApp()
    // The lobby is showing, so the room's uuid is set and the other player can join by it.
    val room = app.game().roomUuid!!
    other.send("connect", mapOf("room_uuid" to room))
    waitForText("Боб подключился")
    // Start is pressed only after the join notice, so the game has two players.
    onNodeWithText("Начать игру").tap()
    // Returns once the state says the game started, not just when the screen changes.
    waitRunning { app.game().gameStarted }
    return room
}

/** Create a room with its settings; the lobby follows players joining and leaving. */
@RunWith(RobolectricTestRunner::class)
class CreateRoomTest {
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun createRoomAndWaitInLobby() {
        compose.launchApp()
        compose.registerInApp("Алиса")
        val server = host.server!!
        server.registerOther("Боб")
        compose.onNodeWithText("Создать комнату").performClick()
        compose.waitForText("Количество игроков")
        // Together these must yield the room asserted below: the "+" press, the "50" chip and both
        // switches give size 3, bet 50, jokers on and private on.
        compose.onNodeWithContentDescription("+").tap()
        compose.onNodeWithText("50").tap()
        compose.onAllNodes(isToggleable())[0].tap()
        compose.onAllNodes(isToggleable())[1].tap()
        compose.onAllNodesWithText("Создать комнату")[1].tap()
        compose.waitForText("Код комнаты", substring = true)
        // Read under the server's lock, the same lock the tests take wherever they read server
        // state. single() also fails unless exactly one room exists.
        val room = synchronized(server) { server.rooms.values.single() }
        assertEquals(listOf(3, 50, true, true), listOf(room.size, room.bet, room.withJokers, room.isPrivate))
        compose.onNodeWithText("Код комнаты: ${room.code}").assertExists()

        // Account 2 is the one registered just above, as the second player.
        val bob = OtherPlayer(server, 2)
        bob.send("connect", mapOf("room_uuid" to room.code))
        compose.waitForText("Боб подключился")
        // Closing the socket is how the other player leaves. The lobby is then polled until no
        // node shows the name.
        bob.close()
        compose.waitRunning { compose.onAllNodesWithText("Боб").fetchSemanticsNodes().isEmpty() }
    }
}

/** Join by code (a wrong code refused by the server) and from the open rooms (a private one not listed). */
@RunWith(RobolectricTestRunner::class)
class JoinRoomTest {
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun joinByCodeAndFromOpenRooms() {
        val app = compose.launchApp()
        compose.registerInApp("Алиса")
        val server = host.server!!
        server.registerOther("Боб")
        server.registerOther("Карл")
        // The other accounts create rooms themselves through frames: a private room with bet 10
        // and an open room with bet 20. Each code is read from the room_created reply.
        val bob = OtherPlayer(server, 2).apply { send("create", mapOf("players_count" to 4, "bet" to 10, "is_private" to true)) }
        val privateRoom = bob.last("room_created").getString("room_uuid")
        val carl = OtherPlayer(server, 3).apply { send("create", mapOf("players_count" to 4, "bet" to 20, "is_private" to false)) }
        val openRoom = carl.last("room_created").getString("room_uuid")

        compose.onNodeWithText("Подключиться").performClick()
        compose.waitForText("Приватная")
        // The code field is the only editable node on this tab.
        val code = compose.onNode(hasSetTextAction())
        // A code that no room has, so the server refuses it.
        code.performTextReplacement("ZZZZZ")
        // Several nodes read "Connect" here; index 0 is the one pressed to join.
        compose.onAllNodesWithText("Подключиться")[0].tap()
        compose.waitForText("Комната не найдена!")
        // The same field is reused with the private room's code, which joins even though that room
        // is not listed.
        code.performTextReplacement(privateRoom)
        compose.onAllNodesWithText("Подключиться")[0].tap()
        compose.waitForText("Код комнаты: $privateRoom")
        compose.waitForText("Боб")
        assertEquals(privateRoom, app.game().roomUuid)

        // Back to the menu, recognised by its Settings entry, then the join screen again.
        compose.onNodeWithText("Выход в меню").tap()
        compose.waitForText("Настройки")
        compose.onNodeWithText("Подключиться").performClick()
        compose.waitForText("Открытые")
        compose.onNodeWithText("Открытые").performClick()
        compose.waitForText(openRoom)
        // The private room must not appear among the open rooms.
        assertTrue(compose.onAllNodesWithText(privateRoom).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText(openRoom).performClick()
        compose.waitForText("Код комнаты: $openRoom")
        compose.waitForText("Карл")
    }
}

/** Play a game against another player to its end, with emoji, a lie called, the result, a replay, the exit. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class PlayTest {
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * The scrollable container whose children carry content descriptions is the hand. It is
     * scrolled until the card's description is on screen, so that cards off screen can still be
     * clicked.
     */
    private fun pick(card: Int) {
        compose.onNode(hasScrollAction() and hasAnyChild(SemanticsMatcher.keyIsDefined(SemanticsProperties.ContentDescription)))
            .performScrollToNode(hasContentDescription(cardName(card)))
        compose.onNodeWithContentDescription(cardName(card)).performClick()
    }

    /** Declares a rank on the rank chips; the test keeps to the first four, which show without scrolling. */
    private fun declare(rank: Int) = compose.onNodeWithText(com.quanevel.tools.cards.RankUtils.toHuman(rank)).performClick()

    /**
     * A field rather than a local, set at the start of the test.
     */
    private lateinit var app: ActivityScenario<MainActivity>

    @Test
    fun playToTheEnd() {
        app = compose.launchApp()
        compose.registerInApp("Алиса")
        val server = host.server!!
        server.registerOther("Боб")
        val bob = OtherPlayer(server, 2)
        val room = compose.startGameInApp(app, bob)
        compose.waitForText("Игра началась!")
        val bobUuid = bob.last("connect").getString("player_uuid")

        // The first move: one card declared as its own rank; Bob calls a lie, which it is not.
        val card = app.game().playerHand.first { it / 4 < 4 }
        // The card's rank (card / 4) is below 4, so its chip is among the first four, and
        // declaring its own rank makes the move true.
        pick(card)
        declare(card / 4)
        compose.onNodeWithText("Ходить").tap()
        // The other player's last move frame shows one card on the table.
        assertEquals(1, bob.last("move").getJSONArray("table").length())
        bob.send("check_lie", mapOf("room_uuid" to room, "is_believe" to false))
        // The lie was called wrongly, so the other player takes the table.
        compose.waitForText("Боб забирает стол: это была правда")

        // Emoji both ways.
        bob.send("emodji", mapOf("room_uuid" to room, "emoji" to "wink"))
        // The incoming emoji is shown against its sender's uuid.
        compose.waitRunning { app.game().activeEmojis[bobUuid] == "wink" }
        compose.onNodeWithText("Эмоция").tap()
        compose.waitRunning { true }
        compose.dialog { click("love") }
        // The other player's own send_emoji frames carry its uuid, so only frames from another
        // player count as the app's emoji.
        compose.waitRunning { synchronized(bob.frames) { bob.frames.any { it.optString("action") == "send_emoji" && it.optString("player_uuid") != bobUuid } } }
        assertEquals("love", synchronized(bob.frames) { bob.frames.last { it.optString("action") == "send_emoji" && it.optString("player_uuid") != bobUuid } }.getString("emoji"))

        // It is Alice's move again (she was right); she lies with one card and Bob catches it, so
        // Bob moves: he plays all of his cards at once, and Alice plays on: Bob is out, and
        // Alice, the last with cards, loses.
        compose.waitRunning { app.game().currentPlayer == app.game().playerUuid }
        val next = app.game().playerHand.first()
        pick(next)
        // The declared rank always differs from the card's: 1 for rank 0, otherwise 0. The move is
        // therefore a lie.
        declare(if (next / 4 == 0) 1 else 0)
        // Counted before the tap, so the wait below sees a new move frame rather than the earlier
        // one.
        val moves = bob.count("move")
        compose.onNodeWithText("Ходить").tap()
        compose.waitRunning { bob.count("move") > moves }
        bob.send("check_lie", mapOf("room_uuid" to room, "is_believe" to false))
        // The lie is caught: the app picks up the table and the turn passes to the other player.
        compose.waitRunning { app.game().currentPlayer == bobUuid && app.game().tableCards == 0 }
        // The other player's current hand comes from its latest check_lie frame, and all of it is
        // played at once with rank 5.
        val bobHand = bob.last("check_lie").getJSONArray("hand")
        bob.send("move", mapOf("room_uuid" to room, "cards" to bobHand, "declare_rank" to 5))
        compose.waitRunning { app.game().currentPlayer == app.game().playerUuid }
        pick(app.game().playerHand.first())
        compose.onNodeWithText("Ходить").tap()
        // The app plays one card, and the test expects the end of the game with this player as the
        // only loser.
        compose.waitForText("Вы закончили игру")
        app.screenshot("game-end")
        assertEquals(listOf(app.game().playerUuid), app.game().losers)
        // The app's account is number 1 on the server.
        assertEquals(90, synchronized(server) { server.accounts.getValue(1).balance })

        // The creator offers a replay; Bob answers it and shows up in the new lobby.
        compose.onNodeWithText("ПЕРЕИГРАТЬ").tap()
        // The replay offer reaches the other player with the new room's uuid, and it joins that
        // room.
        val replay = bob.last("replay_available").getString("new_room_uuid")
        bob.send("connect", mapOf("room_uuid" to replay))
        compose.waitForText("Код комнаты: $replay")
        compose.waitForText("Боб подключился")
        compose.onNodeWithText("Выход в меню").tap()
        // The menu shows the balance. Clicking it must show a defeat among the results.
        compose.waitForText("90₽")
        compose.onNodeWithText("90₽").performClick()
        compose.waitForText("Поражение")
    }
}

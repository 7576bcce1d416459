/*
 * Feeds the server's JSON frames straight into GameViewModel.handleServerMessage and checks what
 * uiState holds afterwards, together with RankUtils' rank names and card order. No socket is
 * involved: each frame is a string passed by hand. Every test in GameRulesTest starts from the
 * started two-player game built by game(), so the later frames assume that room, the player uuid
 * "me" and a bet of 100. The end of a game has its own class because its result reaches
 * SettingsDataStore asynchronously and must be polled for with stored(). Both classes load the
 * phrase file first, since the messages they expect are its localized texts.
 */
package com.quanevel

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.quanevel.localization.LanguageChanger
import com.quanevel.network.handling.GameViewModel
import com.quanevel.tools.GameTransaction
import com.quanevel.tools.SettingsDataStore
import com.quanevel.tools.cards.RankUtils
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the room and play jobs rest on: how GameViewModel takes the server's frames, ranks, the joker. */
@RunWith(RobolectricTestRunner::class)
class GameRulesTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * One store over Robolectric's application, shared by every view model this class builds.
     */
    private val settings = SettingsDataStore(context)
    private lateinit var vm: GameViewModel

    @Before
    fun setUp() {
        // Loaded before any frame: the disconnect notice and the joker errors asserted below are
        // looked up in this file.
        LanguageChanger.load(context.assets.open("localization/phrases.json"))
        vm = game("ROOM1")
    }

    /** A started two-player game with bet 100: this player "me", the other "bob". */
    private fun game(room: String) = GameViewModel(settings).apply {
        // The frame gives hand [0,1], an empty table and current_move "me", so the game is started
        // and this player moves first.
        handleServerMessage("""{"status":"success","action":"connect","room_uuid":"$room","player_uuid":"me","bet":100,
            "players_connected":{"me":"Аня","bob":"Боб"},"players_disconnected":[],"hand":[0,1],"table":[],"current_move":"me"}""")
    }

    @Test
    fun moveAndCheckLie() {
        // A move frame replaces the hand and the table outright. tableCards keeps only the count:
        // [0,0,0] gives 3. The turn passes to "bob", and declare_rank 4 is kept.
        vm.handleServerMessage("""{"status":"success","action":"move","hand":[1],"table":[0,0,0],"current_move":"bob","declare_rank":4}""")
        with(vm.uiState.value) {
            assertEquals(listOf(1), playerHand)
            assertEquals(3, tableCards)
            assertEquals("bob", currentPlayer)
            assertEquals(4, declaredRank)
        }
        // When a lie is called, the test expects the declared rank cleared, the table count back
        // to 0 and the hand replaced by the three cards the loser picked up.
        vm.handleServerMessage("""{"status":"success","action":"check_lie","hand":[1,5,9],"table":[],"current_move":"me","loser":"me","is_lie":true}""")
        with(vm.uiState.value) {
            assertEquals("me", lieLoser)
            assertEquals(true, isLie)
            assertNull(declaredRank)
            assertEquals(0, tableCards)
            assertEquals(listOf(1, 5, 9), playerHand)
        }
    }

    @Test
    fun playerLeavingLobbyOrGame() {
        val lobby = GameViewModel(settings)
        // Without hand, table or current_move this connect leaves a lobby that has not started,
        // unlike game().
        lobby.handleServerMessage("""{"status":"success","action":"connect","room_uuid":"R2","player_uuid":"me","players_connected":{"me":"Аня","bob":"Боб"}}""")
        // In a lobby a leaving player is removed from playersConnect and is not listed as
        // disconnected. creator_uuid "me" makes this player the creator.
        lobby.handleServerMessage("""{"action":"player_disconnect","disconnect":"bob","creator_uuid":"me"}""")
        assertEquals(setOf("me"), lobby.uiState.value.playersConnect.keys)
        assertTrue(lobby.uiState.value.disconnectedPlayers.isEmpty())
        assertTrue(lobby.uiState.value.isCreator)

        // With is_stoped during a game, the player is kept in disconnectedPlayers under their
        // name, the game is flagged stopped, and the notice is built from that name.
        vm.handleServerMessage("""{"action":"player_disconnect","disconnect":"bob","creator_uuid":"me","is_stoped":true}""")
        assertEquals(mapOf("bob" to "Боб"), vm.uiState.value.disconnectedPlayers)
        assertTrue(vm.uiState.value.gameStop)
        assertEquals("Боб отключился", vm.uiState.value.successMessage)
    }

    @Test
    fun setsAreFlattenedAndKeptOnlyForPlayersOfTheRoom() {
        // "sets" is a list of one-key objects whose value is either a list of sets or a single
        // flat set.
        vm.handleServerMessage("""{"status":"success","action":"move","hand":[1],"table":[0],"current_move":"bob",
            "sets":[{"bob":[[24,25,26,27],[0,1,2,3]]},{"me":[8,9,10,11]},{"stranger":[[4,5,6,7]]},{"me":[]}]}""")
        // Expected: bob's two nested sets are flattened in order into eight cards, the flat set of
        // "me" is kept, "stranger" is dropped as no player of the room, and the empty list adds no
        // second entry for "me".
        assertEquals(listOf("bob" to listOf(24, 25, 26, 27, 0, 1, 2, 3), "me" to listOf(8, 9, 10, 11)), vm.uiState.value.sets)
    }

    @Test
    fun ranksAndSorting() {
        // toHuman names the ranks 0 to 12, from two up to ace. Both 13 and -1 fall outside that
        // range and give "?".
        assertEquals("Два", RankUtils.toHuman(0))
        assertEquals("Туз", RankUtils.toHuman(12))
        assertEquals("?", RankUtils.toHuman(13))
        assertEquals("?", RankUtils.toHuman(-1))
        // The ace is keyed like the joker, so 52 and 48 tie and keep their order.
        assertEquals(listOf(1, 3, 5, 52, 48, 51), RankUtils.sortCards(listOf(52, 5, 48, 3, 51, 1)))
    }

    @Test
    fun jokerIsRefusedWithoutOneOrOnAnEmptyTable() {
        // The hand is still [0,1] from connect, so the first refusal is for having no joker.
        vm.useJoker()
        assertEquals("У вас нет джокера", vm.uiState.value.errorMessage)
        // Once the hand holds 53 the next refusal is for the empty table, so the two checks run in
        // this order.
        vm.handleServerMessage("""{"status":"success","action":"move","hand":[1,53],"table":[],"current_move":"me"}""")
        vm.useJoker()
        assertEquals("Стол пуст", vm.uiState.value.errorMessage)
        // With two cards on the table the joker goes through: the view model takes 53 out of the
        // hand itself, with no server frame, leaving [1].
        vm.handleServerMessage("""{"status":"success","action":"move","hand":[1,53],"table":[0,0],"current_move":"me"}""")
        vm.useJoker()
        assertEquals(listOf(1), vm.uiState.value.playerHand)
    }
}

/**
 * How a game's end is taken: the loss or the win, the stored transaction and the server's balance.
 * A class of its own: the app's preferences store is made once per JVM, and Robolectric gives each
 * test new app folders, so only one test per class can write it.
 */
@RunWith(RobolectricTestRunner::class)
class GameEndRulesTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Shared by both view models in the test, so the second game's result is written to the same
     * store as the first one's.
     */
    private val settings = SettingsDataStore(context)

    private fun game(room: String) = GameViewModel(settings).apply {
        LanguageChanger.load(context.assets.open("localization/phrases.json"))
        handleServerMessage("""{"status":"success","action":"connect","room_uuid":"$room","player_uuid":"me","bet":100,
            "players_connected":{"me":"Аня","bob":"Боб"},"players_disconnected":[],"hand":[0,1],"table":[],"current_move":"me"}""")
    }

    /** Runs the main looper until the game in `room` has its stored result (the store outlives a test here). */
    private fun stored(room: String): GameTransaction {
        // At most 100 rounds: idle the main looper so posted work runs, read the history once, and
        // return the first entry for this room, or else sleep 50 ms and try again.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            // first() takes the flow's current value and stops collecting, so runBlocking returns
            // instead of waiting for more values.
            runBlocking { settings.getTransactionHistory().first() }.firstOrNull { it.roomUuid == room }?.let { return it }
            Thread.sleep(50)
        }
        error("no result stored for $room")
    }

    @Test
    fun gameEndAsLoserOrWithWinnings() {
        val lost = game("LOST")
        // A losing end: the animation value is minus the bet (-100), and the stored transaction
        // has amount -100 and isWin false.
        lost.handleServerMessage("""{"status":"success","action":"check_lie","hand":[1],"current_move":"me","loser":"me","is_end":true,"losers":["me"],"winnings":{"bob":100}}""")
        assertTrue(lost.uiState.value.isEnd)
        assertEquals(-100, lost.uiState.value.gameResultAnimation)
        val loss = stored("LOST")
        assertEquals(-100, loss.amount)
        assertFalse(loss.isWin)

        val won = game("WON")
        // This frame has no action and is still taken as the end. Winnings of 100 for "me" give
        // +100 and a stored win, and "balance" 250 is written to settings.
        won.handleServerMessage("""{"status":"success","is_end":true,"losers":["bob"],"winnings":{"me":100},"balance":250}""")
        assertEquals(100, won.uiState.value.gameResultAnimation)
        assertTrue(stored("WON").isWin)
        assertEquals(250, runBlocking { settings.getBalance().first() })
    }

}

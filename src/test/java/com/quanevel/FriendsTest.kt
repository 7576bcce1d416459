/*
 * Covers the friends screens end to end: the list with online and offline status, adding by id,
 * answering requests, a friend's profile, and inviting a friend from the lobby. The StandInServer
 * extensions here register other players over HTTP and send friend requests to player 1, and the
 * tests rely on ids following registration order, starting at 1. Some steps edit the server's
 * accounts directly to set up friendships or activity times, and they read them back under the
 * server's monitor while the app is still working. The add-by-id dialog goes through dialog, and
 * online status is checked by counting pixels of one color inside each status icon's bounds.
 */
package com.quanevel

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer

/** Registers a player on the stand-in as another phone would; returns its token. */
fun StandInServer.registerOther(name: String): String = JSONObject(call("/game/players/register", """{"name":"$name"}""")).getString("token")

/** Another player asks the app's player (id 1) to be friends. */
fun StandInServer.requestFromOther(token: String) = call("/game/friends/send-request", """{"friend_id":1}""", token)

/** Opens the friends screen from the menu. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.openFriends() {
    onNodeWithText("Друзья").performClick()
    // The requests tab label shows once the friends screen is up.
    waitForText("Заявки")
}

/** The friends list shows each friend online or offline, and its empty text. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FriendsListTest {
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun friendsOnlineAndOffline() {
        val app = compose.launchApp()
        compose.registerInApp("Алиса")
        compose.openFriends()
        compose.waitForText("Друзей пока нет")
        compose.onNodeWithContentDescription("Назад").performClick()

        val server = host.server!!
        for (name in listOf("Боб", "Карл")) {
            server.requestFromOther(server.registerOther(name))
            // Turns the request into a friendship on both sides by editing the accounts directly;
            // the newest account's id equals the map's size, so Боб is 2 and Карл is 3.
            server.accounts.getValue(1).let { me -> me.requests.clear(); me.friends += server.accounts.size; server.accounts.getValue(server.accounts.size).friends += 1 }
        }
        // Карл's last activity is moved an hour back so that he shows as offline, while Боб stays
        // recent.
        server.accounts.getValue(3).lastActive -= 3600
        compose.openFriends()
        compose.waitForText("Карл")
        // The status icons' bounds in list order: Боб first, then Карл.
        val icons = compose.onAllNodesWithContentDescription("Status").fetchSemanticsNodes().map { it.boundsInWindow }
        val shot = app.capture()
        assertTrue("Боб is online (primary)", count(app, icons[0], 0xFF2C3E6B.toInt()) > 20)
        assertEquals("Карл is offline", 0, count(app, icons[1], 0xFF2C3E6B.toInt()))
        shot.recycle()
    }

    /**
     * Captures the window again and counts pixels of exactly this color inside the rectangle, with
     * its bounds truncated to whole pixels.
     */
    private fun count(app: ActivityScenario<MainActivity>, r: Rect, color: Int): Int {
        val bitmap = app.capture()
        var n = 0
        for (x in r.left.toInt() until r.right.toInt()) for (y in r.top.toInt() until r.bottom.toInt()) if (bitmap.getPixel(x, y) == color) n++
        return n
    }
}

/** Add a friend by id (bad and unknown ids refused), and received requests accepted or rejected. */
@RunWith(RobolectricTestRunner::class)
class FriendRequestsTest {
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun addByIdAndAnswerRequests() {
        compose.launchApp()
        compose.registerInApp("Алиса")
        val server = host.server!!
        val bob = server.registerOther("Боб")
        compose.openFriends()
        // Three tries: "abc" is refused by the app, 99 is unknown to the server, and 2 is Боб, so
        // that request succeeds.
        for ((id, answer) in listOf("abc" to "Неверный ID игрока", "99" to "Игрок не найден", "2" to "Заявка отправлена")) {
            compose.onNodeWithContentDescription("Добавить друга").performClick()
            compose.dialog { type("ID игрока", id); click("Отправить заявку") }
            compose.waitForText(answer)
        }
        // Боб's pending requests now hold player 1 and nothing else.
        assertEquals(setOf(1), server.accounts.getValue(2).requests)
        // Боб accepts Алиса's request on the server, so the two become friends.
        server.call("/game/friends/accept", """{"friend_id":1}""", bob)

        server.requestFromOther(server.registerOther("Карл"))
        server.requestFromOther(server.registerOther("Дина"))
        // Refreshing reloads the lists, so the two new requests show.
        compose.onNodeWithContentDescription("refresh").performClick()
        compose.onNodeWithText("Заявки").performClick()
        compose.waitForText("Дина")
        // Accepts the first request listed, which must be Карл's: the friends check at the end
        // expects ids 2 and 3, not Дина's 4.
        compose.onAllNodesWithContentDescription("Accept")[0].tap()
        compose.waitForText("Заявка принята")
        // The lists reload after an answer; the other request shows again once they have.
        compose.waitRunning { compose.onAllNodesWithContentDescription("Reject").fetchSemanticsNodes().size == 1 }
        compose.onAllNodesWithContentDescription("Reject")[0].tap()
        compose.waitForText("Заявок нет")
        compose.onAllNodesWithText("Друзья")[0].performClick()
        compose.waitForText("Карл")
        compose.onNodeWithText("Боб").assertExists()
        // Боб, id 2, came from the accepted id request and Карл, id 3, from the accept on screen;
        // Дина's request was rejected.
        assertEquals(setOf(2, 3), server.accounts.getValue(1).friends)
        assertTrue(server.accounts.getValue(1).requests.isEmpty())
    }
}

/** A friend's profile and removing the friend; a public profile offers a friend request. */
@RunWith(RobolectricTestRunner::class)
class FriendProfileTest {
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun profileRemoveAndPublicProfile() {
        compose.launchApp()
        compose.registerInApp("Алиса")
        val server = host.server!!
        server.requestFromOther(server.registerOther("Боб"))
        compose.openFriends()
        compose.onNodeWithText("Заявки").performClick()
        compose.waitForText("Боб")
        compose.onNodeWithText("Боб").performClick()
        compose.waitForText("Друзей:")
        // Adding a player who has sent a request makes them friends, which is confirmed by polling
        // the server under its monitor.
        compose.onNodeWithText("Добавить в друзья").tap()
        compose.waitRunning { synchronized(server) { 2 in server.accounts.getValue(1).friends } }
        // Once they are friends the add button is turned off.
        compose.onNodeWithText("Добавить в друзья").assertIsNotEnabled()

        androidx.test.espresso.Espresso.pressBack()
        compose.onAllNodesWithText("Друзья")[0].performClick()
        compose.waitForText("Боб")
        compose.onNodeWithText("Боб").performClick()
        compose.waitForText("В сети")
        compose.onNodeWithText("ID игрока:").assertExists()
        compose.onNodeWithText("Был в сети:").assertExists()
        compose.onNodeWithText("Дата регистрации:").assertExists()
        // Removing the friend empties the list on screen and player 1's friends on the server.
        compose.onNodeWithText("Удалить из друзей").tap()
        compose.waitRunning { compose.onAllNodesWithText("Друзей пока нет").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(synchronized(server) { server.accounts.getValue(1).friends.isEmpty() })
    }
}

/** From the lobby, the friends screen invites a friend to the room; the server records it for the friend. */
@RunWith(RobolectricTestRunner::class)
class InviteTest {
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun inviteFriendToRoom() {
        compose.launchApp()
        compose.registerInApp("Алиса")
        val server = host.server!!
        server.requestFromOther(server.registerOther("Боб"))
        // With a request sent each way, Боб appears among the friends the lobby can invite.
        server.call("/game/friends/send-request", """{"friend_id":2}""", server.accounts.getValue(1).token)
        compose.onNodeWithText("Создать комнату").performClick()
        compose.waitForText("Количество игроков")
        compose.onAllNodesWithText("Создать комнату")[1].performClick()
        compose.waitForText("Код комнаты", substring = true)
        // single() requires exactly one room, the one just created.
        val room = server.rooms.keys.single()
        compose.onNodeWithText("Пригласить").performClick()
        compose.waitForText("Боб")
        compose.onNodeWithText("Боб").performClick()
        compose.waitForText("Друзей:")
        compose.onNodeWithText("Пригласить").performClick()
        // The invite is recorded in Боб's account on the server, and the app stays in the same
        // room afterward.
        compose.waitRunning { synchronized(server) { server.accounts.getValue(2).invites == listOf(room) } }
        compose.waitForText("Код комнаты: $room")
    }
}

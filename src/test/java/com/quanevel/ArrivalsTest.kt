/*
 * Tests the ways the app is reached from outside its own screens: push messages through
 * BluffFirebaseMessagingService, invites handed to GameViewModel, links delivered as new intents,
 * a room removed on the server, and the activity stopped and resumed during a game. Most tests
 * register player 1 through the app, let OtherPlayer as account 2 create a private two-player room
 * over the WebSocket, and then steer the app toward that room. deliver hands an intent to the
 * running activity through its onNewIntent. ReconnectTest moves the stored disconnect time either
 * side of the 30 s limit and counts player_reconnect frames on the other player's socket.
 */
package com.quanevel

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.quanevel.localization.LanguageChanger
import com.quanevel.network.BluffFirebaseMessagingService
import com.quanevel.network.handling.GameViewModel
import com.quanevel.tools.SettingsDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Delivers an intent to the running activity as Android does for a single-top activity. */
fun ActivityScenario<MainActivity>.deliver(intent: Intent) = onActivity {
    // onNewIntent is protected, so it is reached by reflection. getDeclaredMethod finds it only
    // because MainActivity declares its own override.
    MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).invoke(it, intent)
}

/** The push service's token upload and invites, as the host delivers them. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @After
    fun firebase() = FirebaseApp.clearInstancesForTest()

    @Test
    fun tokenUploadAndInviteJoinsRoom() {
        val app = compose.launchApp()
        compose.registerInApp("Алиса")
        val server = host.server!!
        // The service is built and created directly, so its callbacks run on the test thread when
        // called.
        val service = Robolectric.buildService(BluffFirebaseMessagingService::class.java).create().get()
        service.onNewToken("fcm-token-1")
        // The token upload completes asynchronously, and the account field is read under the
        // server's monitor, as the other tests do.
        compose.waitRunning { synchronized(server) { server.accounts.getValue(1).fcmToken } == "fcm-token-1" }

        server.registerOther("Боб")
        val bob = OtherPlayer(server, 2).apply { send("create", mapOf("players_count" to 2, "bet" to 10, "is_private" to true)) }
        val room = bob.last("room_created").getString("room_uuid")
        val notifications = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java))
        // A message with only a notification title and no roomId must post nothing.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("gcm.n.e", "1"); putString("gcm.notification.title", "Игра") }))
        assertEquals(0, notifications.allNotifications.size)
        // A data message carrying roomId posts exactly one notification; single() fails if there
        // are none or several.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("roomId", room); putString("gcm.n.e", "1") }))
        val posted = notifications.allNotifications.single()
        assertEquals("Приглашение в игру!", posted.extras.getString("android.title"))

        // The notification's saved intent is handed to the running activity, as tapping the
        // notification would do.
        app.deliver(shadowOf(posted.contentIntent).savedIntent)
        compose.waitForText("Код комнаты: $room")
        compose.waitForText("Боб")
    }
}

/**
 * The push invite's rule, apart from the screens: the creator of a room who takes an invite joins
 * the other room as a player, not as its creator.
 */
@RunWith(RobolectricTestRunner::class)
class InviteRulesTest {
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun creatorTakingAnInviteIsNotCreatorThere() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The activity is never launched in this test, so the phrase table is loaded by hand.
        LanguageChanger.load(context.assets.open("localization/phrases.json"))
        val server = host.server!!
        val settings = SettingsDataStore(context)
        // Account 1 is stored as signed in through the settings store, without going through any
        // screen.
        runBlocking { settings.saveAuthData(1, server.registerOther("Алиса"), "Алиса", 0) }
        server.registerOther("Боб")
        val bob = OtherPlayer(server, 2).apply { send("create", mapOf("players_count" to 2, "bet" to 10, "is_private" to true)) }
        val room = bob.last("room_created").getString("room_uuid")

        val vm = GameViewModel(settings)
        // A create sent before the view model has read the stored account is refused; it goes again.
        vm.createRoom(2, false, 10, true)
        compose.waitRunning {
            // On an error the message is cleared and the create is sent again; the loop goes on
            // until a room id arrives or the wait runs out.
            if (vm.uiState.value.errorMessage.isNotEmpty()) vm.clearText().also { vm.createRoom(2, false, 10, true) }
            vm.uiState.value.roomUuid != null
        }
        // The view model created its own room, so it starts out as that room's creator.
        assertTrue(vm.uiState.value.isCreator)
        vm.handleNewRoomInvite(room)
        compose.waitRunning { vm.uiState.value.roomUuid == room }
        assertFalse(vm.uiState.value.isCreator)
    }
}

/** A link with ?room=CODE opens the connect screen for that room, which joins it. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun linkOpensConnectScreenForRoom() {
        val app = compose.launchApp()
        compose.registerInApp("Алиса")
        val server = host.server!!
        server.registerOther("Боб")
        val bob = OtherPlayer(server, 2).apply { send("create", mapOf("players_count" to 2, "bet" to 10, "is_private" to true)) }
        val room = bob.last("room_created").getString("room_uuid")
        // A code whose capitals are longer (ß) shows as it is.
        app.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("https://channel.example/game?room=straße")))
        compose.waitForText("Приватная")
        // The second link replaces the first, and the connect screen must then show the real room
        // code.
        app.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("https://channel.example/game?room=$room")))
        compose.waitForText("Приватная")
        compose.onNodeWithText(room).assertExists()
        // tap goes through the semantics action, since a touch may be lost while the screen is
        // still in its entry transition.
        compose.onNodeWithText("Подключиться").tap()
        compose.waitForText("Код комнаты: $room")
    }
}

/** A lobby whose room is gone: the server answers "room not found", the app says so and returns to the menu. */
@RunWith(RobolectricTestRunner::class)
class KickTest {
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun roomGoneSendsPlayerToMenu() {
        compose.launchApp()
        compose.registerInApp("Алиса")
        compose.createRoomInApp()
        val server = host.server!!
        // Clearing the rooms under the server's monitor means the next request about this room
        // finds nothing.
        synchronized(server) { server.rooms.clear() }
        compose.onNodeWithText("Начать игру").tap()
        compose.waitForText("Настройки")
        // ShadowToast records every toast shown, so the message can still be checked after the app
        // is back on the menu.
        assertTrue(ShadowToast.showedToast("Вас удалили из комнаты!"))
    }
}


/** The app stops in a game and starts again: after more than 30 s the stored room is dropped, within 30 s it is back in the room, as after a dropped connection. */
@RunWith(RobolectricTestRunner::class)
class ReconnectTest {
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun backInRoomWithin30SecondsAndNotAfter() {
        val app = compose.launchApp()
        compose.registerInApp("Алиса")
        val server = host.server!!
        server.registerOther("Боб")
        val bob = OtherPlayer(server, 2)

        // Startup already gave up a stale reconnect; this later one must still reach the menu.
        compose.startGameInApp(app, bob)
        // Moving to CREATED stops the activity, and the stored disconnect time is then set 31 s
        // back, past the 30 s limit, before the activity resumes.
        app.moveToState(Lifecycle.State.CREATED)
        app.onActivity { runBlocking { it.settingsDataStore.saveDisconnectTimestamp(System.currentTimeMillis() / 1000 - 31) } }
        app.moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("Настройки")
        // The stored room id has been cleared.
        app.onActivity { assertEquals(null, runBlocking { it.settingsDataStore.roomUuid.first() }) }

        val room = compose.startGameInApp(app, bob)
        app.moveToState(Lifecycle.State.CREATED)
        // Resuming straight away stays within the limit, so the app rejoins and Боб receives
        // exactly one player_reconnect.
        app.moveToState(Lifecycle.State.RESUMED)
        compose.waitRunning { bob.count("player_reconnect") == 1 }
        compose.waitForText("Ходить")
        assertEquals(room, app.game().roomUuid)

        // A stalled network long after the last stop: no pong for 15 s drops the socket, and the
        // app comes back by itself, within 30 s of the drop.
        app.onActivity { runBlocking { it.settingsDataStore.saveDisconnectTimestamp(System.currentTimeMillis() / 1000 - 31) } }
        server.stalled = true
        // This polls for up to 40 s, moving both clocks 100 ms per check, until the app reports
        // its socket as down.
        compose.waitUntil(40_000) { compose.pass(100); compose.waitForIdle(); !app.game().connected }
        server.stalled = false
        // A second player_reconnect comes from the dropped connection, not from a resume.
        compose.waitRunning { bob.count("player_reconnect") == 2 }
        assertEquals(room, app.game().roomUuid)
    }
}

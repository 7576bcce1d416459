/*
 * Drives the account screens end to end under Robolectric, with an AppHost rule ordered ahead of
 * an empty Compose rule so that StandInServer is running before MainActivity launches through
 * launchApp. Each test taps through the screens and checks two things: the Compose tree for what
 * the user sees, and host.server's accounts map for what the server stored. RegisterTest and
 * LoginTest walk the profile forms. MainMenuTest registers, changes the balance and adds a friend
 * request on the server behind the app's back, returns to the menu, and finds the friends badge by
 * counting pure red pixels in a capture of the window.
 */
package com.quanevel

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Register (a blank nickname refused without a request); the profile shows the new player. */
@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    /**
     * Order 0 makes AppHost the outer rule, so its before() sets up media and the server before
     * the Compose rule starts and the activity launches.
     */
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun registerWithNicknameAndPassword() {
        compose.launchApp()
        compose.onNodeWithContentDescription("Профиль").performClick()
        // This submits the form with the nickname still blank. Two nodes carry this label, and
        // index 1 is the same control that later submits the filled form.
        compose.onAllNodesWithText("Регистрация")[1].performClick()
        compose.onNodeWithText("Введите никнейм").assertExists()
        // An empty accounts map shows that the blank nickname never reached the server.
        assertTrue(host.server!!.accounts.isEmpty())

        // A field is matched by its label text together with a set-text action, so plain text that
        // reads the same is not picked.
        compose.onNode(hasSetTextAction() and hasText("Никнейм")).performTextReplacement("Алиса")
        compose.onNode(hasSetTextAction() and hasText("Пароль", substring = true)).performTextReplacement("secret")
        compose.onAllNodesWithText("Регистрация")[1].performClick()
        // waitForText also runs the main looper, which is where the registration reply is handled;
        // the checks below would fail before it arrives.
        compose.waitForText("Регистрация прошла")
        // On a fresh server this is the first account, id 1, so the profile must show that id and
        // this account's token.
        val account = host.server!!.accounts.getValue(1)
        compose.onNodeWithText("ID игрока: 1").assertExists()
        compose.onNodeWithText("Токен: ${account.token}").assertExists()
        compose.onNodeWithText("Дата регистрации:", substring = true).assertExists()
        assertEquals("Алиса", account.name)
    }
}

/** Jobs 4 and 5: log in (bad input refused locally, a wrong token by the server), the profile, sign-out. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun loginShowsProfileAndSignOutReturnsToForms() {
        // Боб is registered over HTTP rather than through the screens, so the app starts signed
        // out while a valid token exists for id 1.
        val token = org.json.JSONObject(host.server!!.call("/game/players/register", """{"name":"Боб"}""")).getString("token")
        compose.launchApp()
        compose.onNodeWithContentDescription("Профиль").performClick()
        compose.onNodeWithText("Вход").performClick()
        val id = compose.onNode(hasSetTextAction() and hasText("ID игрока:"))
        val tokenField = compose.onNode(hasSetTextAction() and hasText("Токен"))
        // "abc" is not a number, so the app refuses it itself and the prompt is already there
        // without waiting.
        id.performTextReplacement("abc")
        tokenField.performTextReplacement(token)
        compose.onAllNodesWithText("Вход")[1].performClick()
        compose.onNodeWithText("Введите ID и токен").assertExists()

        id.performTextReplacement("1")
        // A numeric id with a wrong token does go to the server, and its refusal arrives
        // asynchronously, hence waitForText.
        tokenField.performTextReplacement("wrong")
        compose.onAllNodesWithText("Вход")[1].performClick()
        compose.waitForText("Неверный ID или токен")

        tokenField.performTextReplacement(token)
        compose.onAllNodesWithText("Вход")[1].performClick()
        compose.waitForText("Вы вошли")
        compose.onNodeWithText("Боб").assertExists()
        compose.onNodeWithText("ID игрока: 1").assertExists()
        compose.onNodeWithText("Токен: $token").assertExists()

        compose.onNodeWithText("Выйти").performClick()
        compose.waitForText("Вы вышли из аккаунта")
        // After sign-out the login form is back, recognised by its ID field.
        compose.onNode(hasSetTextAction() and hasText("ID игрока:")).assertExists()
    }
}

/** The menu once logged in: buttons on, balance synced, its history, the requests badge. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class MainMenuTest {
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun menuAfterLogin() {
        val app = compose.launchApp()
        compose.registerInApp("Алиса")
        compose.onNodeWithText("Создать комнату").assertIsEnabled()
        compose.onNodeWithText("Подключиться").assertIsEnabled()
        compose.onNodeWithText("Друзья").assertIsEnabled()
        // A new account shows a balance of 100, and clicking it opens a history that is still
        // empty.
        compose.onNodeWithText("100₽").performClick()
        compose.onNodeWithText("История пуста").assertExists()
        compose.onNodeWithText("Закрыть").performClick()

        // Another player's friend request and a balance the server changed reach the menu on its next visit.
        val bob = org.json.JSONObject(host.server!!.call("/game/players/register", """{"name":"Боб"}""")).getString("token")
        // Боб, id 2, sends player 1 a friend request with his own token.
        host.server!!.call("/game/friends/send-request", """{"friend_id":1}""", bob)
        host.server!!.accounts.getValue(1).balance = 250
        // Leaving for settings and coming back with Back revisits the menu, which is when it picks
        // up the new balance and the request.
        compose.onNodeWithText("Настройки").performClick()
        compose.waitForText("Тёмная тема")
        androidx.test.espresso.Espresso.pressBack()
        compose.waitForText("250₽")
        // The friends button shows its red dot.
        compose.waitUntil(10_000) { redPixels(app) > 20 }
    }

    /**
     * Counts the pixels exactly equal to opaque Color.RED in a fresh capture; blended edge pixels
     * do not match, so the caller only asks for more than 20.
     */
    private fun redPixels(app: androidx.test.core.app.ActivityScenario<MainActivity>): Int {
        val shot = app.capture()
        var count = 0
        for (x in 0 until shot.width) for (y in 0 until shot.height) if (shot.getPixel(x, y) == android.graphics.Color.RED) count++
        return count
    }
}

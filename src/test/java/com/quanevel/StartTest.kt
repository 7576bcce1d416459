/*
 * Robolectric startup tests: each class sets up an AppHost for one server condition, launches the
 * app and checks which first screen Compose shows. That screen is the update screen when the
 * version check fails or disagrees, and the main menu otherwise.
 */
package com.quanevel

import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** With no game server answering, the version check fails and the update screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartWithoutServerTest {
    /**
     * Rule order 0 makes the host the outer rule, so it is set up before the compose rule and torn
     * down after it.
     */
    @get:Rule(order = 0)
    val host = AppHost(withServer = false)

    /**
     * An empty compose rule opens no activity, so each test starts the app itself through
     * launchApp before any node is looked up.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun startupWithoutServerShowsUpdateRequired() {
        compose.launchApp()
        compose.onNodeWithText("Нужно обновление").assertIsDisplayed()
        compose.onNodeWithText("Обновить").assertIsDisplayed().assertHasClickAction()
    }
}

/** The server's version is the app's, so startup ends on the menu (logged out). */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun startupReachesMainMenu() {
        compose.launchApp()
        // While logged out, only Settings may be enabled. The room and friends buttons must still
        // be present, since onNodeWithText fails when no node matches.
        compose.onNodeWithText("Создать комнату").assertIsNotEnabled()
        compose.onNodeWithText("Подключиться").assertIsNotEnabled()
        compose.onNodeWithText("Друзья").assertIsNotEnabled()
        compose.onNodeWithText("Настройки").assertIsEnabled()
    }
}

/** A server of another version sends the app to the update screen. */
@RunWith(RobolectricTestRunner::class)
class StartOtherVersionTest {
    @get:Rule(order = 0)
    val host = AppHost(version = "1.5.0")

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun otherServerVersionShowsUpdateRequired() {
        compose.launchApp()
        compose.onNodeWithText("Нужно обновление").assertIsDisplayed()
        compose.onNodeWithText("Обновить").assertHasClickAction()
    }
}

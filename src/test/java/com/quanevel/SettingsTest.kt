/*
 * Drives the settings screen through the app's UI and checks where each change lands: the server's
 * account name, the values in SettingsDataStore, and screen pixels for the dark theme. The steps
 * depend on their order, because the rude-language switch shows only after five saves in all.
 */
package com.quanevel

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.quanevel.tools.SettingsDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Nickname, card style, colour theme, dark theme, and the rude switch after five saves. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun settingsChangeNicknameStyleThemeAndTone() {
        val app = compose.launchApp()
        // A second store over the same context, used to read what the app saved.
        val settings = SettingsDataStore(ApplicationProvider.getApplicationContext())
        compose.registerInApp("Алиса")
        compose.onNodeWithText("Настройки").performClick()
        compose.waitForText("Тёмная тема")
        val name = compose.onNode(hasSetTextAction() and hasText("Никнейм"))
        val save = compose.onNodeWithText("Сохранить")

        // A one-letter name is refused on screen with "too short".
        name.performTextReplacement("Б")
        save.performClick()
        compose.waitForText("Никнейм слишком короткий")
        name.performTextReplacement("Боб")
        save.performClick()
        // A valid name must reach both account 1 on the server and the local store.
        compose.waitRunning { synchronized(host.server!!) { host.server!!.accounts.getValue(1).name == "Боб" } }
        compose.waitRunning { runBlocking { settings.nickname.first() } == "Боб" }

        compose.onNodeWithText("Стиль карт").performClick()
        compose.waitForText("Веер")
        compose.onNodeWithText("Цветовая тема").performClick()
        compose.waitForText("Custom")
        // A pixel near the left edge, taken before dark mode to compare against.
        val lightCorner = app.capture().getPixel(2, 300)
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.waitRunning { runBlocking { settings.darkTheme.first() } }
        compose.mainClock.advanceTimeBy(1000)
        compose.waitForIdle()
        val darkCorner = app.capture().getPixel(2, 300)
        // Brightness is the sum of red, green and blue (0 to 765), and must fall by more than 100.
        assertTrue("the background turns dark", brightness(darkCorner) < brightness(lightCorner) - 100)

        // Three more saves make five with the two above, after which the rude-language switch
        // appears.
        repeat(3) { save.performClick() }
        compose.waitForText("Грубый язык")
        // Index 1 is the rude-language switch; index 0 was the dark theme.
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.waitForText("Валим назад")
        compose.onNodeWithText("Валим назад").performClick()
        compose.waitForText("Ну, чего застыл? Жми")
        // The card-style press above is expected to have stored style 1.
        assertEquals(1, runBlocking { settings.cardType.first() })
    }

    /**
     * Alpha is ignored. For example, 0xFF203040 gives 0x20 + 0x30 + 0x40 = 32 + 48 + 64 = 144.
     */
    private fun brightness(color: Int) = (color shr 16 and 255) + (color shr 8 and 255) + (color and 255)
}

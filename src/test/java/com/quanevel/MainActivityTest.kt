package com.quanevel

import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val sounds = SoundHost()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** Job 2: with no game server answering, the version check fails and the update screen shows. */
    @Test
    fun startupWithoutServerShowsUpdateRequired() {
        compose.waitUntil(30_000) { compose.activity.isDataReady }
        compose.waitForIdle()
        compose.onNodeWithText("Нужно обновление").assertIsDisplayed()
        compose.onNodeWithText("Обновить").assertIsDisplayed().assertHasClickAction()
    }
}

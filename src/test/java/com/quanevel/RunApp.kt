package com.quanevel

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the app's start under Robolectric, against the stand-in game server. Its name
 * matches none of surefire's patterns, so `mvn test` skips it; `mvn -B test -Dtest=RunApp` runs
 * it. It starts the stand-in, launches MainActivity, waits until startup is done, prints the
 * screen's texts and writes target/screenshots/run-app.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val app = compose.launchApp()
        compose.mainClock.advanceTimeBy(System.getProperty("run.millis", "3000").toLong())
        compose.waitForIdle()
        println("=== screen texts")
        compose.screenTexts().forEach { println("  $it") }
        println("=== screenshot: " + app.screenshot("run-app").path)
    }
}

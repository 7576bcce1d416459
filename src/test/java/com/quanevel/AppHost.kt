package com.quanevel

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowMediaPlayer
import standin.StandInServer
import java.io.File

/**
 * The host's part under Robolectric, set up before the app starts: every sound gets a short media
 * info (so MediaPlayer.create answers, as on a phone), and the stand-in game server runs unless
 * `withServer` is false.
 */
class AppHost(private val withServer: Boolean = true, private val version: String? = null) : ExternalResource() {
    var server: StandInServer? = null

    override fun before() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        if (withServer) server = (version?.let { StandInServer(version = it) } ?: StandInServer()).start()
    }

    override fun after() {
        server?.stop()
    }
}

/** Starts MainActivity as the phone's launcher does and waits until its startup is done. */
fun ComposeTestRule.launchApp(): ActivityScenario<MainActivity> {
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    waitUntil(30_000) {
        var ready = false
        scenario.onActivity { ready = it.isDataReady }
        ready
    }
    waitForIdle()
    return scenario
}

/** Waits until a node shows text (the app's work runs on other threads and its own clock). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Registers through the app's own screens (menu, profile, register form) and returns to the menu. */
fun ComposeTestRule.registerInApp(name: String) {
    onNodeWithContentDescription("Профиль").performClick()
    onAllNodesWithText("Регистрация")[1].performClick()
    onNode(hasSetTextAction() and hasText("Никнейм")).performTextReplacement(name)
    onAllNodesWithText("Регистрация")[1].performClick()
    waitForText("Выйти")
    Espresso.pressBack()
    waitForText("Настройки")
}

/** Another phone's request to the stand-in's HTTP API; returns the body. */
fun StandInServer.call(path: String, body: String? = null, token: String? = null): String {
    val url = "http://127.0.0.1:$port$path" + (token?.let { "?token=$it" } ?: "")
    val request = Request.Builder().url(url).header("Authorization", "Bearer other-phone")
        .apply { if (body != null) post(body.toRequestBody("application/json".toMediaType())) }.build()
    return OkHttpClient().newCall(request).execute().use { it.body!!.string() }
}

/** The texts on screen, in order, with " [disabled]" for those inside a control that is off. */
fun ComposeTestRule.screenTexts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode, off: Boolean) {
        val disabled = off || node.config.getOrNull(SemanticsProperties.Disabled) != null
        val field = node.config.getOrNull(SemanticsProperties.EditableText)?.text
        val texts = listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
            field?.let { "[field: $it]" }).joinToString(" ")
        if (!texts.isNullOrBlank()) out += texts + if (disabled) " [disabled]" else ""
        node.children.forEach { walk(it, disabled) }
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it, false) }
    return out
}

/** The window as drawn now (captureToImage does not work here). */
fun ActivityScenario<MainActivity>.capture(): Bitmap {
    lateinit var bitmap: Bitmap
    onActivity { activity ->
        val view = activity.window.decorView
        bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
    }
    return bitmap
}

/** Draws the window into target/screenshots/NAME.png. */
fun ActivityScenario<MainActivity>.screenshot(name: String): File {
    val file = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
    val bitmap = capture()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

package com.quanevel

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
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

/** The texts on screen, in order, with " [disabled]" for those inside a control that is off. */
fun ComposeTestRule.screenTexts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode, off: Boolean) {
        val disabled = off || node.config.getOrNull(SemanticsProperties.Disabled) != null
        val texts = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        if (!texts.isNullOrBlank()) out += texts + if (disabled) " [disabled]" else ""
        node.children.forEach { walk(it, disabled) }
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it, false) }
    return out
}

/** Draws the window into target/screenshots/NAME.png (captureToImage does not work here). */
fun ActivityScenario<MainActivity>.screenshot(name: String): File {
    val file = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
    onActivity { activity ->
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    return file
}

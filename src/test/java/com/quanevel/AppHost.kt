package com.quanevel

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.isRoot
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/**
 * The host's part under Robolectric: the phone would play the title's creak sound; here every
 * sound gets a short media info, so MediaPlayer.create answers. A rule ordered before the
 * activity's rule, since the activity starts before @Before.
 */
class SoundHost : ExternalResource() {
    override fun before() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
}

/** The texts on screen, in order, with " [disabled]" after a control that is off. */
fun SemanticsNodeInteractionsProvider.screenTexts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        val off = node.config.getOrNull(SemanticsProperties.Disabled) != null
        if (!texts.isNullOrBlank()) out += texts + if (off) " [disabled]" else ""
        node.children.forEach { walk(it) }
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it) }
    return out
}

/** Draws the window into target/screenshots/NAME.png (captureToImage does not work here). */
fun ComponentActivity.screenshot(name: String): File {
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    val file = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

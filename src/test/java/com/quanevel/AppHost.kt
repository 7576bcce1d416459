package com.quanevel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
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
    /**
     * This is null until before() runs and stays null when withServer is false; tests read it with
     * server!!.
     */
    var server: StandInServer? = null

    override fun before() {
        // Every media source reports a 300 ms duration with no preparation delay, so
        // MediaPlayer.create returns a player instead of failing.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        // A given version is handed to the server's constructor, otherwise the default one is
        // used; start() returns the server, which is what gets stored.
        if (withServer) server = (version?.let { StandInServer(version = it) } ?: StandInServer()).start()
    }

    override fun after() {
        server?.stop()
    }
}

/** Starts MainActivity as the phone's launcher does and waits until its startup is done. */
fun ComposeTestRule.launchApp(): ActivityScenario<MainActivity> {
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    // Launching returns before the app's startup work ends, so this polls isDataReady on the
    // activity's thread for up to 30 s.
    waitUntil(30_000) {
        var ready = false
        scenario.onActivity { ready = it.isDataReady }
        ready
    }
    // One more idle lets the first composition that follows the data settle before the caller
    // looks for nodes.
    waitForIdle()
    return scenario
}

/**
 * Lets the app's time pass: Compose's clock (animations, a button's press delay) and the main
 * looper's (the app's own delays), which Robolectric moves only when told to.
 */
fun ComposeTestRule.pass(millis: Long) {
    mainClock.advanceTimeBy(millis)
    // idleFor runs every main-looper task that falls due within the span, delayed posts included,
    // in time order.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))
}

/**
 * Waits while the app runs on: its clocks and its main thread, where the results of its network
 * and storage work arrive (Robolectric's main looper runs only when idled, and waitUntil alone
 * does not idle it).
 */
fun ComposeTestRule.waitRunning(condition: () -> Boolean) = waitUntil(15_000) {
    // Each check first moves both clocks by 100 ms, so the app's own delays keep elapsing while
    // the test waits.
    pass(100)
    waitForIdle()
    condition()
}

/** Waits until a node shows text. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitRunning { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Clicks through the node's click action, as a screen reader would: under Robolectric a touch at
 * times is not delivered while the screen is still in its entry transition.
 */
fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

/** Registers through the app's own screens (menu, profile, register form) and returns to the menu. */
fun ComposeTestRule.registerInApp(name: String) {
    onNodeWithContentDescription("Профиль").performClick()
    waitForText("Пароль", substring = true)
    onNode(hasSetTextAction() and hasText("Никнейм")).performTextReplacement(name)
    onAllNodesWithText("Регистрация")[1].tap()
    waitForText("Выйти")
    Espresso.pressBack()
    waitForText("Настройки")
}

/**
 * A dialog with a text field never lets Robolectric's Compose report idle (its window asks for a
 * layout every frame), so the host acts on a dialog's nodes directly, with the app's clock moved
 * by hand: `dialog { type("ID", "2"); click("Отправить заявку") }`.
 */
fun ComposeTestRule.dialog(actions: DialogHost.() -> Unit) {
    // With autoAdvance off, the rule no longer waits for an idle that such a dialog never reports.
    // The finally block turns it back on even if an action throws, so later steps in the test wait
    // as usual.
    mainClock.autoAdvance = false
    try {
        DialogHost(this).actions()
    } finally {
        mainClock.autoAdvance = true
    }
}

class DialogHost(private val compose: ComposeTestRule) {
    private fun nodes(): List<SemanticsNode> {
        // Collects every Compose root in a dialog window's view tree, searching depth first from
        // the decor view.
        fun roots(v: View): List<ViewRootForTest> = (if (v is ViewRootForTest) listOf(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { roots(v.getChildAt(it)) } else emptyList())
        // Flattens a semantics tree with each parent before its children, which is the order that
        // first and last below rely on.
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        // Only dialogs that Robolectric records as shown are searched, and one without a window or
        // decor view contributes nothing. The unmerged tree is used so that each label is its own
        // node.
        return ShadowDialog.getShownDialogs().flatMap { d -> d.window?.decorView?.let { roots(it) } ?: emptyList() }
            .flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * A node matches when its own text or content description, or that of any descendant, contains
     * text as a substring; "ID игрока" therefore also matches a search for "ID".
     */
    private fun shows(n: SemanticsNode, text: String): Boolean =
        n.config.getOrNull(SemanticsProperties.Text)?.any { text in it.text } == true ||
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.any { text in it } == true ||
            n.children.any { shows(it, text) }

    /**
     * Each round moves Compose one frame, runs the looper's due tasks and sleeps 20 ms of real
     * time, so replies from other threads can be posted back in between.
     */
    fun frames(count: Int = 10) = repeat(count) {
        compose.mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }

    /** Types into the dialog's text field whose label shows `label`. */
    fun type(label: String, value: String) {
        frames()
        // first picks the earliest field in tree order whose label matches, and it throws
        // NoSuchElementException when none does.
        val field = nodes().first { SemanticsActions.SetText in it.config && shows(it, label) }
        // The SetText action receives the whole value, so it replaces what the field held instead
        // of appending.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        frames()
    }

    /** Clicks the dialog's control that shows `text` (or has it as description). */
    fun click(text: String) {
        frames()
        // Because shows also matches any ancestor of the text's node and parents come first, last
        // picks the innermost clickable, not an enclosing one.
        nodes().last { SemanticsActions.OnClick in it.config && shows(it, text) }.config[SemanticsActions.OnClick].action!!.invoke()
        // A click gets more frames than typing does, so what it sets off has time to come back
        // before the caller goes on.
        frames(30)
    }

    /**
     * Returns the text of every node in the shown dialogs, with a node's spans joined by a space
     * and nodes without text left out.
     */
    fun texts(): List<String> = nodes().mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text } }
}

/**
 * Another player in the game, as another phone would be: a WebSocket to the stand-in that sends the
 * app's own frame format as account `accountId` and keeps every frame it receives.
 */
class OtherPlayer(server: StandInServer, accountId: Int) {
    /**
     * getValue throws when accountId is not in the accounts map, so the account must be registered
     * before the player is built.
     */
    private val account = server.accounts.getValue(accountId)
    /**
     * The list is written on OkHttp's listener thread and read on the test thread, so every access
     * goes through synchronized(frames).
     */
    val frames = mutableListOf<JSONObject>()
    /**
     * The socket connects at construction, so frames that arrive before any send are kept as well.
     */
    private val socket = OkHttpClient().newWebSocket(Request.Builder().url("ws://127.0.0.1:${server.port}/ws").build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { synchronized(frames) { frames += JSONObject(text) } }
        })

    fun send(action: String, fields: Map<String, Any?> = emptyMap()) {
        val frame = JSONObject().put("action", action).put("token", account.token).put("player_id", account.id)
            .put("tokens", "Bearer other-phone").put("nickname", account.name)
        // A null value is stored as JSONObject.NULL, because org.json's put with a plain null
        // removes the key instead of sending it.
        fields.forEach { (k, v) -> frame.put(k, v ?: JSONObject.NULL) }
        socket.send(frame.toString())
    }

    /**
     * The newest received frame with this action (or with this key), waiting up to 10 s for it; the
     * app's main looper runs meanwhile (the test thread is its main thread).
     */
    fun last(actionOrKey: String): JSONObject {
        repeat(100) {
            // lastOrNull scans from the end, so the newest frame wins; it matches either on the
            // action field or on a top-level key.
            synchronized(frames) { frames.lastOrNull { it.optString("action") == actionOrKey || it.has(actionOrKey) } }?.let { return it }
            // The main looper is idled before each sleep so the app can send the very frame being
            // waited for.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(100)
        }
        // The error message includes every frame received so far, to make a missing reply easy to
        // diagnose.
        error("no frame $actionOrKey in $frames")
    }

    fun count(action: String) = synchronized(frames) { frames.count { it.optString("action") == action } }

    fun close() = socket.close(1000, "bye")
}

/** Another phone's request to the stand-in's HTTP API; returns the body. */
fun StandInServer.call(path: String, body: String? = null, token: String? = null): String {
    // The token goes in the query string, while the Authorization header carries the same fixed
    // value on every call.
    val url = "http://127.0.0.1:$port$path" + (token?.let { "?token=$it" } ?: "")
    val request = Request.Builder().url(url).header("Authorization", "Bearer other-phone")
        .apply { if (body != null) post(body.toRequestBody("application/json".toMediaType())) }.build()
    // This blocks until the reply has been read. An HTTP error status does not throw, so its body
    // is returned just like any other.
    return OkHttpClient().newCall(request).execute().use { it.body!!.string() }
}

/** The texts on screen, in order, with " [disabled]" for those inside a control that is off. */
fun ComposeTestRule.screenTexts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode, off: Boolean) {
        // Disabled is passed down, so every descendant of a disabled node is marked too.
        val disabled = off || node.config.getOrNull(SemanticsProperties.Disabled) != null
        val field = node.config.getOrNull(SemanticsProperties.EditableText)?.text
        val texts = listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { "[${it.joinToString()}]" },
            field?.let { "[field: $it]" }).joinToString(" ")
        // A node that shows nothing adds no line, but its children are still walked.
        if (!texts.isNullOrBlank()) out += texts + if (disabled) " [disabled]" else ""
        node.children.forEach { walk(it, disabled) }
    }
    // Every root in the unmerged tree is walked from its top, so each label and field shows up as
    // its own entry.
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it, false) }
    return out
}

/** The window as drawn now (captureToImage does not work here). */
fun ActivityScenario<MainActivity>.capture(): Bitmap {
    lateinit var bitmap: Bitmap
    // onActivity runs the block on the main thread and returns only once it has finished, so
    // bitmap is set by the time it is returned.
    onActivity { activity ->
        val view = activity.window.decorView
        bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The decor view draws itself onto a software canvas, which works where captureToImage
        // does not.
        view.draw(Canvas(bitmap))
    }
    return bitmap
}

/** Draws the window into target/screenshots/NAME.png. */
fun ActivityScenario<MainActivity>.screenshot(name: String): File {
    // The path is relative to the working directory, and mkdirs creates target/screenshots when it
    // is missing.
    val file = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
    val bitmap = capture()
    // PNG is lossless, so the quality argument of 100 has no effect here.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/*
 * A single JUnit method that launches MainActivity, plays a script of steps read from the
 * run.steps system property, and prints what the screen shows rather than asserting anything. Each
 * step is split into a verb and an argument. "$room" is replaced first, and the verb is then
 * dispatched through the when. After every step the loop lets the app's time pass, and it handles
 * an open dialog differently from a plain screen. Other players are cached by account number, so
 * one socket per account lasts across "ws" steps. The push service is built lazily, only once a
 * push, token or notification-free step needs it.
 */
package com.quanevel

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.google.firebase.messaging.RemoteMessage
import com.quanevel.network.BluffFirebaseMessagingService
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Not a test: the app's start under Robolectric, against the stand-in game server. Its name
 * matches none of surefire's patterns, so `mvn test` skips it; `mvn -B test -Dtest=RunApp` runs
 * it. It starts the stand-in, launches MainActivity, waits until startup is done, prints the
 * screen's texts and writes target/screenshots/run-app.png.
 *
 * -Drun.steps="step;step;..." then acts as a person would, each step followed by the app's own
 * time passing: `click=TEXT` (the first node showing TEXT; `TEXT@N` the N-th from 0), `tap=DESCRIPTION` (an icon), `type=LABEL=>VALUE`
 * (the text field labelled LABEL; `$idN`/`$tokenN` in VALUE stand for the stand-in's account N), `switch=N` (the N-th switch from 0),
 * `dialog=LABEL=>VALUE|BUTTON` (in an open dialog: type into the field, click the button),
 * `ws=N:ACTION:JSON` (another player, account N, sends a game frame; `$room` is the newest room;
 * an empty ACTION only shows what it received), `phone=N:PATH:BODY` (another phone's request to the stand-in as its account N, `-` for none), `back`, `wait=MS`, `print` (the screen's texts and the latest toast), `shot=NAME`.
 * The host's parts: `away=MS` (the activity stops, MS real milliseconds pass, it starts again),
 * `link=URL` (a link given to the running activity), `launch=URL` (the app closed, then started
 * from a link), `push=JSON` (the push service gets a message with these data fields), `notification`
 * (the newest notification is opened), `token=T` (the push service gets a new token). `$room` works
 * in these too. `drop=CODE`: the stand-in server forgets that room, as a server does that closes it.
 * `stall`: the network stalls (no pong, no new socket) until the app has lost its connection, then comes back.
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
        var app = compose.launchApp()
        // Read fresh on every call from the shadow NotificationManager, so "notification" sees
        // what earlier "push" steps posted.
        fun notifications() = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)).allNotifications
        val service by lazy { Robolectric.buildService(BluffFirebaseMessagingService::class.java).create().get() }
        val others = mutableMapOf<Int, OtherPlayer>()
        // An empty property gives no steps. Steps are trimmed and blank ones dropped, so a
        // trailing ";" does no harm.
        val steps = System.getProperty("run.steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }
        for (step in steps) {
            // Split on the first "=" only, so values may hold "="; a bare verb gets "". "$room"
            // becomes the last key in rooms' iteration order, or "" when there is none. For
            // example, "click=OK@1" clicks the second node showing OK.
            val (verb, arg) = step.split("=", limit = 2).let { it[0] to it.getOrElse(1) { "" }.replace("\$room", host.server!!.rooms.keys.lastOrNull() ?: "") }
            println("=== $step")
            when (verb) {
                "click" -> arg.split("@").let { compose.onAllNodes(hasText(it[0])).get(it.getOrElse(1) { "0" }.toInt()).performClick() }
                "tap" -> compose.onAllNodes(hasContentDescription(arg)).onFirst().performClick()
                "type" -> arg.split("=>", limit = 2).let { (label, value) ->
                    val filled = Regex("\\$(id|token)(\\d+)").replace(value) { m ->
                        val account = host.server!!.accounts.getValue(m.groupValues[2].toInt())
                        // For example, "$id2" becomes account 2's id and "$token2" its token.
                        if (m.groupValues[1] == "id") "${account.id}" else account.token
                    }
                    // The first editable node whose text contains LABEL.
                    compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst().performTextReplacement(filled)
                }
                "switch" -> compose.onAllNodes(isToggleable()).get(arg.toInt()).performClick()
                "phone" -> arg.split(":", limit = 3).let { (who, path, body) ->
                    val token = who.toIntOrNull()?.let { host.server!!.accounts.getValue(it).token }
                    // A non-number before the first ":" (such as "-") gives no token, and an empty
                    // body is sent as null.
                    println("  " + host.server!!.call(path, body.ifEmpty { null }, token))
                }
                "dialog" -> compose.dialog {
                    // Actions run left to right: "field=>value" types into a field, and a bare
                    // label is clicked.
                    arg.split("|").forEach { act ->
                        val (what, value) = act.split("=>", limit = 2).let { it[0] to it.getOrNull(1) }
                        if (value != null) type(what, value) else click(what)
                    }
                    println("  dialog: " + texts())
                }
                "ws" -> arg.split(":", limit = 3).let { (who, action, body) ->
                    val player = others.getOrPut(who.toInt()) { OtherPlayer(host.server!!, who.toInt()) }
                    // A blank body sends an empty object; otherwise the object's keys become the
                    // map handed to send.
                    val fields = if (body.isBlank()) JSONObject() else JSONObject(body)
                    if (action.isNotEmpty()) player.send(action, fields.keys().asSequence().associateWith { fields.get(it) })
                    // A fixed 500 ms of real time for replies, after which the last three frames
                    // this player received are printed.
                    Thread.sleep(500)
                    println("  player $who got: " + synchronized(player.frames) { player.frames.takeLast(3) })
                }
                "back" -> Espresso.pressBack()
                "away" -> {
                    // CREATED stops the activity without destroying it. It stays stopped for MS
                    // real milliseconds and is then resumed.
                    app.moveToState(Lifecycle.State.CREATED)
                    Thread.sleep(arg.toLong())
                    app.moveToState(Lifecycle.State.RESUMED)
                }
                "link" -> app.deliver(Intent(Intent.ACTION_VIEW, Uri.parse(arg)))
                "launch" -> {
                    app.close()
                    // The old scenario is closed first, so the link starts a new activity, which
                    // is awaited for up to 30 s until isDataReady.
                    app = ActivityScenario.launch(Intent(Intent.ACTION_VIEW, Uri.parse(arg), ApplicationProvider.getApplicationContext(), MainActivity::class.java))
                    compose.waitUntil(30_000) { var ready = false; app.onActivity { ready = it.isDataReady }; ready }
                }
                "push" -> JSONObject(arg).let { data ->
                    service.onMessageReceived(RemoteMessage(Bundle().apply { data.keys().forEach { putString(it, data.getString(it)) } }))
                    notifications().forEach { println("  notification: ${it.extras.getString("android.title")} / ${it.extras.getString("android.text")}") }
                }
                "notification" -> app.deliver(shadowOf(notifications().last().contentIntent).savedIntent)
                "token" -> service.onNewToken(arg)
                "drop" -> synchronized(host.server!!) { host.server!!.rooms.remove(arg) }
                "stall" -> {
                    host.server!!.stalled = true
                    // Checks for up to 40 s, advancing the compose clock 100 ms before each check,
                    // until the state says disconnected. Only then does the network come back.
                    compose.waitUntil(40_000) { compose.pass(100); compose.waitForIdle(); !app.game().connected }
                    host.server!!.stalled = false
                }
                "wait" -> compose.pass(arg.toLong())
                "print" -> {
                    compose.screenTexts().forEach { println("  $it") }
                    ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it") }
                }
                "shot" -> println("  screenshot: " + app.screenshot(arg).path)
            }
            // A few dialog frames run after every step, so that a dialog the step opened is
            // detected below.
            compose.dialog { frames(5) }
            if (ShadowDialog.getShownDialogs().any { it.isShowing }) {
                // An open dialog gets 60 frames of its own and its texts printed, instead of the
                // usual pause.
                compose.dialog { frames(60); println("  dialog open: " + texts()) }
            } else {
                // Otherwise one second of app time passes, then idle, then 300 ms of real time for
                // network replies, and idle again to take in what arrived meanwhile.
                compose.pass(1000)
                compose.waitForIdle()
                Thread.sleep(300)
                compose.waitForIdle()
            }
        }
        // The run.millis property, 3000 by default, lets the app run on after the last step before
        // the final texts and screenshot.
        compose.pass(System.getProperty("run.millis", "3000").toLong())
        compose.waitForIdle()
        compose.mainClock.advanceTimeBy(500)
        println("=== screen texts")
        compose.screenTexts().forEach { println("  $it") }
        println("=== screenshot: " + app.screenshot("run-app").path)
    }
}

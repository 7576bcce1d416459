/*
 * Checks FriendsViewModel and ApiController without any screen, against a MockWebServer whose
 * address reaches ApiController through the bluff.api.url system property. setUp loads the phrase
 * table, initialises ApiController and starts the server before setting the property, and tearDown
 * shuts the server down and clears the property. One test shows that a malformed id is refused
 * with no request sent. The other queues one reply per call and checks which AuthResult.Error each
 * reply maps to, ending with the server shut down so the call cannot connect.
 */
package com.quanevel

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.quanevel.localization.LanguageChanger
import com.quanevel.models.AuthResult
import com.quanevel.network.ApiController
import com.quanevel.screens.friends.FriendEvent
import com.quanevel.screens.friends.FriendsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the friends jobs rest on: the id check, and how ApiController reports failures. */
@RunWith(RobolectricTestRunner::class)
class FriendsRulesTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        LanguageChanger.load(context.assets.open("localization/phrases.json"))
        ApiController.initialize(context)
        server.start()
        // The property is set after start(), because the port is known only once the server is
        // listening.
        System.setProperty("bluff.api.url", "http://127.0.0.1:${server.port}")
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("bluff.api.url")
    }

    @Test
    fun nonNumericIdIsRefusedWithoutRequest() {
        val vm = FriendsViewModel()
        val events = mutableListOf<FriendEvent>()
        // Dispatchers.Main.immediate runs on Robolectric's main thread and starts collecting
        // straight away, so no event is missed.
        CoroutineScope(Dispatchers.Main.immediate).launch { vm.eventFlow.collect { events += it } }
        val requestsBefore = server.requestCount
        vm.sendFriendRequest("12a")
        // Runs whatever the view model posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(FriendEvent.ShowSnackbar("Неверный ID игрока")), events)
        // The request count is the same before and after, so no request went out.
        assertEquals(requestsBefore, server.requestCount)
    }

    @Test
    fun failuresMapToTheirMessages() = runBlocking {
        // For a 401 with a JSON body, both the message and player_id are taken from the body.
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"status":"error","message":"Неверный ID или токен","player_id":7}"""))
        assertEquals(AuthResult.Error<Any>("Неверный ID или токен", 7), ApiController.login(7, "x"))

        // A body that is not JSON yields a message built from the status code, here 502.
        server.enqueue(MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"))
        assertEquals(AuthResult.Error<Any>("Ошибка сервера: 502"), ApiController.getGameInfo())

        // A 200 reply whose status is error still maps to an Error carrying the server's message.
        server.enqueue(MockResponse().setBody("""{"status":"error","message":"Сервер занят"}"""))
        assertEquals(AuthResult.Error<Any>("Сервер занят"), ApiController.getGameInfo())

        server.shutdown()
        // With the server shut down the connection fails, and that failure maps to its own
        // message.
        assertEquals(AuthResult.Error<Any>("Нет связи с сервером"), ApiController.getGameInfo())
    }
}

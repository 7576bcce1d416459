/*
 * Robolectric tests of phrase lookup and tone, the local input checks in AuthViewModel and
 * submitNickname, and the cap on stored transaction history, all on the application context.
 */
package com.quanevel

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.quanevel.localization.LanguageChanger
import com.quanevel.screens.auth.AuthViewModel
import com.quanevel.screens.submitNickname
import com.quanevel.tools.GameTransaction
import com.quanevel.tools.SettingsDataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the account and settings jobs rest on, without a server: none of these may reach one. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * The phrases are reloaded from the app's assets before each test.
     */
    @Before
    fun phrases() = LanguageChanger.load(context.assets.open("localization/phrases.json"))

    /**
     * The rude tone is switched off after each test, so one test's setTone(true) cannot carry over
     * into the next.
     */
    @After
    fun normalTone() = LanguageChanger.setTone(false)

    @Test
    fun phrasesFollowToneAndFillPlaceholders() {
        assertEquals("Аня подключился", LanguageChanger.get("player_connect", mapOf("nickname" to "Аня")))
        // A dollar sign and a backslash-digit in the value come out literally, not as replacement
        // groups.
        assertEquals("Бо\$б \\1 подключился", LanguageChanger.get("player_connect", mapOf("nickname" to "Бо\$б \\1")))
        // A non-string value is inserted in its text form.
        assertEquals("Ошибка сервера: 502", LanguageChanger.get("server_error", mapOf("error" to 502)))
        LanguageChanger.setTone(true)
        assertEquals("Аня припёрся", LanguageChanger.get("player_connect", mapOf("nickname" to "Аня")))
        // An unknown key comes back as the key itself.
        assertEquals("no_such_key", LanguageChanger.get("no_such_key"))
    }

    @Test
    fun authRefusesBadInputLocally() {
        val vm = AuthViewModel(SettingsDataStore(context))
        // A blank nickname, a non-numeric ID and a blank token are each refused with a message.
        // isLoading staying false shows that no request started.
        vm.register("   ", "secret")
        assertEquals("Введите никнейм", vm.uiState.value.errorMessage)
        vm.login("abc", "token")
        assertEquals("Введите ID и токен", vm.uiState.value.errorMessage)
        vm.login("7", "  ")
        assertEquals("Введите ID и токен", vm.uiState.value.errorMessage)
        assertFalse(vm.uiState.value.isLoading)
    }

    @Test
    fun nicknameOfOneCharacterOrFillerIsRefusedWithoutRequest() = runBlocking {
        for (name in listOf(" a ", "Ан\u3164я")) {
            val snackbar = SnackbarHostState()
            val failure = mutableStateOf(false)
            // Unconfined runs submitNickname at once, up to its first suspension, so the snackbar
            // is already showing when the checks below run.
            val job = launch(Dispatchers.Unconfined) {
                submitNickname(snackbar, SettingsDataStore(context), mutableStateOf(name), failure, mutableStateOf(false), mutableStateOf(false))
            }
            assertEquals("Никнейм слишком короткий", snackbar.currentSnackbarData?.visuals?.message)
            assertTrue(failure.value)
            // Dismissing the snackbar lets submitNickname resume and finish. After the join, the
            // failure flag is back to false.
            snackbar.currentSnackbarData?.dismiss()
            job.join()
            assertFalse(failure.value)
        }
    }

    @Test
    fun historyKeepsTheFiftyNewest() = runBlocking {
        val settings = SettingsDataStore(context)
        // Adds 51 transactions with times 1 to 51. The history keeps the 50 newest, newest first,
        // so time 1 is dropped.
        for (time in 1L..51L) settings.addTransaction(GameTransaction(time, 10, true, "ROOM$time"))
        val history = settings.getTransactionHistory().first()
        assertEquals(50, history.size)
        assertEquals(51L, history.first().time)
        assertEquals(2L, history.last().time)
    }
}

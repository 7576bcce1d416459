/*
 * Holds the splash screen while a background coroutine loads localization, tone and theme
 * settings, then asks the server for the game version and shows either the update screen or the
 * app root. A pending room id from a push extra or a link's "room" query parameter lives in a
 * Compose state handed to the app root. While such a room is pending, the automatic reconnect is
 * skipped. A lifecycle observer reconnects on each start and, on each stop, saves a disconnect
 * time and closes the connection. Once startup finishes, the push token is sent to the server.
 */
package com.quanevel

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.quanevel.localization.LanguageChanger
import com.quanevel.models.AuthResult
import com.quanevel.network.ApiController
import com.quanevel.network.handling.GameViewModel
import com.quanevel.screens.main.AppRoot
import com.quanevel.screens.main.UpdateRequiredScreen
import com.quanevel.tools.SettingsDataStore
import com.quanevel.tools.utils.GameViewModelFactory
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

class MainActivity : ComponentActivity() {
    val settingsDataStore by lazy { SettingsDataStore(applicationContext) }
    val vm: GameViewModel by viewModels { GameViewModelFactory(settingsDataStore) }

    /**
     * Holds the room id from a "roomId" push extra or a "room" link parameter. AppRoot observes it
     * as state, so a later intent updates the UI. While it is non-null, resumeOrReconnect is not
     * called on start.
     */
    private val deepLinkRoom = mutableStateOf<String?>(null)
    /**
     * These flags are written from the IO coroutine and read both by setContent and by the splash
     * keep-on-screen condition.
     */
    var isDataReady by mutableStateOf(false)
    var initialDarkTheme by mutableStateOf(false)
    var isUpdateRequired by mutableStateOf(false)

    /**
     * Compared by exact string equality with the server's version, so any difference, even
     * "1.4.1", shows the update screen.
     */
    private val currentAppVersion = "1.4.0"

    /**
     * Registered as a field so the launcher exists before the activity starts, which the Activity
     * Result API requires.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            println("Permission granted!")
        } else {
            println("Permission denied.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)

        // Parsing the launch intent first lets the first composition already see the deep-link
        // room.
        handleInitialIntent(intent)

        FirebaseApp.initializeApp(this)

        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                super.onStart(owner)
                // On the first start isDataReady is still false, so the startup coroutine does the
                // reconnect instead of this handler.
                if (isDataReady && deepLinkRoom.value == null) {
                    lifecycleScope.launch(Dispatchers.IO) {
                        println("приложение запущено, пытаюсь реконнект")

                        // Пробуем переподключиться к игре
                        vm.resumeOrReconnect()
                    }

                }
            }

            override fun onStop(owner: LifecycleOwner) {
                super.onStop(owner)
                println("приложение остановлено, сохраняю timestamp")
                // Blocks the main thread so that the timestamp, in whole seconds, is stored before
                // the connection is closed.
                runBlocking {
                    settingsDataStore.saveDisconnectTimestamp(System.currentTimeMillis() / 1000)
                }
                vm.close(manual = true)
                vm.markDisconnected()
            }
        })

        lifecycleScope.launch(Dispatchers.IO) {
            ApiController.initialize(applicationContext)

            try { LanguageChanger.load(assets.open("localization/phrases.json")) }
            catch (e: Exception) { e.printStackTrace() }

            val rudeMode = settingsDataStore.rudeMode.first()
            initialDarkTheme = settingsDataStore.getInitialDarkTheme()
            LanguageChanger.setTone(rudeMode)

            // If the server reports a different version, the update screen is shown and reconnect
            // and token upload are skipped. Any non-Success result also sets the update flag, but
            // startup continues through reconnect and token upload.
            val versionCheckResult = ApiController.getGameInfo()
            if (versionCheckResult is AuthResult.Success) {
                val latestVersion = versionCheckResult.data.version
                if (latestVersion != currentAppVersion) {
                    isUpdateRequired = true
                    isDataReady = true
                    return@launch
                }
            } else {
                isUpdateRequired = true
            }

            isDataReady = true

            if (deepLinkRoom.value == null) { vm.resumeOrReconnect() }

            launch(Dispatchers.Main) { updateFcmTokenIfNeeded() }
        }

        // The splash stays until isDataReady is set, which happens on both the update path and the
        // normal path.
        splashScreen.setKeepOnScreenCondition { !isDataReady }

        setContent {
            if (isDataReady) {
                RequestNotificationPermission()
                if (isUpdateRequired) {
                    UpdateRequiredScreen()
                } else {
                    AppRoot(
                        vm = vm,
                        settings = settingsDataStore,
                        initialTheme = initialDarkTheme,
                        deepLinkRoom = deepLinkRoom
                    )
                }
            }
        }
    }

    @Composable
    fun RequestNotificationPermission() {
        val context = LocalContext.current
        // The effect is keyed on Unit, so it runs once when this composable enters composition.
        // Only Android 13 and later need the runtime POST_NOTIFICATIONS grant.
        LaunchedEffect(Unit) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }

    /**
     * A push roomId takes priority over a link. If startup is done, the view model handles the
     * invite at once; otherwise only the state is set for AppRoot.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val pushRoom = intent.extras?.getString("roomId")
        if (!pushRoom.isNullOrEmpty()) {
            deepLinkRoom.value = pushRoom
            if (isDataReady) {
                vm.handleNewRoomInvite(pushRoom)
            }
        } else { handleIntent(intent) }
    }

    /**
     * Uses the same priority as onNewIntent but never calls the view model, because data is not
     * loaded yet.
     */
    fun handleInitialIntent(intent: Intent?) {
        if (intent == null) return
        val pushRoom = intent.extras?.getString("roomId")
        if (!pushRoom.isNullOrEmpty()) {
            deepLinkRoom.value = pushRoom
            return
        }
        intent.data?.getQueryParameter("room")?.let {
            if (it.isNotEmpty()) { deepLinkRoom.value = it }
        }
    }

    fun handleIntent(intent: Intent?) {
        if (intent == null) return
        // An empty or absent parameter leaves any earlier room value unchanged.
        intent.data?.getQueryParameter("room")?.let {
            if (it.isNotEmpty()) { deepLinkRoom.value = it }
        }
    }

    fun updateFcmTokenIfNeeded() {
        // A failed token fetch is silently ignored, and a successful token is uploaded on an IO
        // coroutine.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) return@addOnCompleteListener
            val token = task.result
            lifecycleScope.launch(Dispatchers.IO) { ApiController.updateFcmToken(token) }
        }
    }
}

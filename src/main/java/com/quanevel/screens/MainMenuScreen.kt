/*
 * Builds the main menu screen: login state and balance come from SettingsDataStore flows, and the
 * friend-request count comes from MainMenuViewModel. When the login state changes, a launched
 * effect raises two animation flags 300 ms apart, and if the player is logged in it asks the view
 * model to check for updates. Menu buttons fade and slide in through GpuAnimatedContent, which
 * changes only graphicsLayer properties. StaggeredAnimatedButton adds a tooltip around each
 * button, and MenuButton shrinks slightly while pressed. A local flag, set from the top-bar action
 * and cleared on dismiss, shows the balance history dialog, which renders each transaction with
 * TransactionItem.
 */
package com.quanevel.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.quanevel.screens.main.MainMenuViewModel
import androidx.compose.material3.ExperimentalMaterial3Api
import com.quanevel.tools.GameTransaction
import com.quanevel.tools.SettingsDataStore
import com.quanevel.tools.utils.formatBalance
import com.quanevel.tools.utils.MainMenuViewModelFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainMenuScreen(nav: NavController, dataStore: SettingsDataStore) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the factory
    // built on every recomposition is used only when no instance exists yet.
    val vm: MainMenuViewModel = viewModel(factory = MainMenuViewModelFactory(dataStore))
    // The flow starts at false, so the first frames render as logged out until the data store
    // emits.
    val isLoggedIn by dataStore.isLoggedIn.collectAsState(false)
    // Until the data store emits, the balance reads 0.
    val balance by dataStore.getBalance().collectAsState(0)

    // This uses plain remember and not rememberSaveable, so an open dialog closes if the activity
    // is recreated.
    var showHistoryDialog by remember { mutableStateOf(false) }

    // Состояния анимации
    var startAnimation by remember { mutableStateOf(false) }
    // This flag is raised 300 ms after startAnimation, so content keyed to it starts later than
    // the button cascade.
    var showFoxAnimation by remember { mutableStateOf(false) }

    // Collected without an initial value, so the view model exposes a flow that already holds a
    // current value.
    val requestsCount by vm.friendRequestsCount.collectAsState()

    // Инициализация анимации и проверка обновлений
    LaunchedEffect(isLoggedIn) {
        // The effect restarts whenever isLoggedIn changes, for example false then true once the
        // store loads. Both flags are already true by then, so no animation replays, but
        // checkUpdates runs on every switch to true. A key change during the delay cancels the
        // pending steps.
        startAnimation = true
        kotlinx.coroutines.delay(300)
        showFoxAnimation = true

        // Если игрок в сети - проверяем обновления
        if (isLoggedIn) {
            vm.checkUpdates()
        }
    }

    // This is read here because it cannot be read inside non-composable callbacks, and it is
    // passed down to the actions.
    val context = LocalContext.current

    // The dialog, and therefore its flow collection, exists only while the flag is set.
    if (showHistoryDialog) {
        BalanceHistoryDialog(dataStore) { showHistoryDialog = false }
    }

    // The scaffold container is transparent and the app bar background has alpha 0, so whatever is
    // drawn behind the screen shows through.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { MainMenuTitle() },
                actions = {
                    MainMenuActions(context, isLoggedIn, { showHistoryDialog = true }, balance, nav)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background.copy(alpha = 0f),
                    actionIconContentColor = MaterialTheme.colorScheme.primary
                )
            )
        },
        containerColor = Color.Transparent
    ) { padding ->
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // The delayed fox flag and the request count are handed on together with navigation
            // and login state.
            MainMenuContent(startAnimation, nav, isLoggedIn, requestsCount, showFoxAnimation)
        }
    }
}

/**
 * Композиция для GPU-анимации появления (Fade + Slide)
 */
@Composable
fun GpuAnimatedContent(
    isVisible: Boolean,
    delay: Int,
    slideDistance: Float = 100f,
    content: @Composable () -> Unit
) {
    // Opacity goes from 0 to 1 over 500 ms after waiting `delay` ms. For example, a delay of 200
    // finishes at 700 ms.
    val alpha by animateFloatAsState(
        targetValue = if (isVisible) 1f else 0f,
        animationSpec = tween(durationMillis = 500, delayMillis = delay),
        label = "gpuAlpha"
    )

    // The offset is in pixels, not dp. With slideDistance 150f, content starts 150 px lower and
    // eases up to 0.
    val translationY by animateFloatAsState(
        targetValue = if (isVisible) 0f else slideDistance,
        animationSpec = tween(
            durationMillis = 500,
            delayMillis = delay,
            easing = FastOutSlowInEasing
        ),
        label = "gpuSlide"
    )

    // The state is read inside the layer block, so each animation frame updates only the layer and
    // content() is not recomposed. Layout space stays reserved even while the content is
    // invisible.
    Box(modifier = Modifier.graphicsLayer {
        this.alpha = alpha
        this.translationY = translationY
    }) {
        content()
    }
}

@Composable
fun TransactionItem(item: GameTransaction) {
    // Wins use a fixed green, and losses use the theme's error color.
    val color = if (item.isWin) Color(0xFF4CAF50) else MaterialTheme.colorScheme.error
    // Only wins get a prefix here, and losses show the amount as formatBalance renders it.
    val sign = if (item.isWin) "+" else ""
    // The formatting is redone only when the timestamp changes. Date(item.time) treats the value
    // as epoch milliseconds, and the pattern shows day.month hour:minute with no year.
    val date = remember(item.time) {
        SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(Date(item.time))
    }

    Row(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f), RoundedCornerShape(8.dp)).padding(8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Column {
            Text(text = if (item.isWin) "Победа" else "Поражение", style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold))
            Text(text = date, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Text(text = "$sign${item.amount.formatBalance()}", color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * Стилизованная кнопка в Material 3 стиле с анимацией нажатия
 */
@Composable
fun MenuButton(
    text: String,
    icon: ImageVector,
    scale: Float,
    enabled: Boolean,
    onClick: () -> Unit,
    badgeCount: Int = 0
) {
    // Источник взаимодействия для отслеживания состояния нажатия
    val interactionSource = remember { MutableInteractionSource() }
    // This becomes true while the button is held, because the same interaction source is passed to
    // Button below.
    val isPressed by interactionSource.collectIsPressedAsState()

    // Плавное изменение масштаба (0.96 при нажатии)
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed) 0.96f else 1f,
        animationSpec = spring(
            stiffness = 200f
        ),
        label = "pressScale"
    )

    // The minimum height scales with the UI. For example, a scale of 1.2 gives 62.4 dp.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = (52 * scale).dp)
            .graphicsLayer {
                // Layer scaling leaves the measured size unchanged, so neighbouring buttons do not
                // shift while this one shrinks.
                scaleX = pressScale
                scaleY = pressScale
            },
        enabled = enabled,
        shape = MaterialTheme.shapes.medium,
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary
        ),
        interactionSource = interactionSource // Передаем источник для отслеживания нажатий
    ) {
        // TopEnd alignment puts the badge over the icon's top-right corner, and the offset pushes
        // it slightly outside.
        Box(contentAlignment = Alignment.TopEnd) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size((20 * scale).dp)
            )
            // A plain red dot appears for any positive count, and the number itself is never
            // shown.
            if (badgeCount > 0) {
                Box(
                    modifier = Modifier
                        .offset(x = 4.dp, y = (-4).dp)
                        .size(10.dp)
                        .background(Color.Red, RoundedCornerShape(50))
                )
            }
        }

        Spacer(Modifier.width((8 * scale).dp))

        // Text size and tracking scale together. For example, a scale of 1 gives 14 sp with 0.3 sp
        // letter spacing.
        Text(
            text = text,
            style = MaterialTheme.typography.titleMedium.copy(
                fontSize = (14 * scale).sp,
                fontWeight = FontWeight.Normal,
                letterSpacing = (scale * 0.3).sp
            )
        )
    }
}

@Composable
fun BalanceHistoryDialog(dataStore: SettingsDataStore, onDismiss: () -> Unit) {
    // History starts as an empty list, so "История пуста" can flash briefly before the first
    // emission.
    val history by dataStore.getTransactionHistory().collectAsState(initial = emptyList())
    val balance by dataStore.getBalance().collectAsState(initial = 0)

    // Tapping outside and pressing the button both call onDismiss, which clears the caller's flag.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { DismissLabel() } },
        title = {
            Column {
                Text("Баланс: ${balance.formatBalance()}", fontWeight = FontWeight.Bold)
                Text("История игр", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
        },
        text = {
            if (history.isEmpty()) Text("История пуста", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
            else LazyColumn(modifier = Modifier.heightIn(max = 300.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The items have no key, so rows are matched by position when the list changes.
                items(history) { TransactionItem(it) }
            }
        }
    )
}

/**
 * Обертка для отложенной анимации кнопок
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StaggeredAnimatedButton(
    visible: Boolean, delay: Int, isLoggedIn: Boolean,
    scale: Float, text: String, icon: androidx.compose.ui.graphics.vector.ImageVector,
    alwaysEnabled: Boolean = false, badgeCount: Int = 0, onClick: () -> Unit
) {
    // A button is usable when the player is logged in, or when it is marked as alwaysEnabled for
    // offline use.
    val enabled = isLoggedIn || alwaysEnabled

    // Buttons slide a longer 150 px, and each caller's delay staggers the cascade.
    GpuAnimatedContent(isVisible = visible, delay = delay, slideDistance = 150f) {
        // Each button keeps its own remembered tooltip state, and the tooltip content depends on
        // whether the button is enabled.
        TooltipBox(
            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
            tooltip = {
                StaggeredTooltip(enabled)
            },
            state = rememberTooltipState(),
        ) {
            MenuButton(text, icon, scale, enabled, onClick, badgeCount)
        }
    }
}

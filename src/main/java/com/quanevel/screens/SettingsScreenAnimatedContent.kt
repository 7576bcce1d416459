/*
 * Builds the settings screen body: a title, a pulsing hint, a display-name field with a save
 * button, rows for card style, colour theme and dark theme, a hidden rude-language switch and a
 * back button. The wrapper class fades and slides the body in once and forwards its fifteen
 * constructor values to the extension composable of the same name, which draws everything. All
 * state arrives as Compose State objects owned by the caller. This code writes only tempName,
 * secretClickCount and backPressed directly, and hands other changes to helper calls launched on
 * the given scope. Every size is multiplied by scale.
 */
package com.quanevel.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.quanevel.R
import com.quanevel.localization.LanguageChanger
import com.quanevel.tools.SettingsDataStore
import com.quanevel.tools.utils.vibrate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps the screen's state references only to pass them on and holds no state of its own, so
 * building a new instance on each recomposition loses nothing.
 */
internal class SettingsScreenAnimatedContent(
    private val context: Context,
    private val scope: CoroutineScope,
    private val dataStore: SettingsDataStore,
    private val cardType: State<Int>,
    private val isCustomTheme: State<Boolean>,
    private val nav: NavController,
    private val highlightSuccess: MutableState<Boolean>,
    private val highlightFailure: MutableState<Boolean>,
    private val tempName: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val secretClickCount: MutableIntState,
    private val snackbarHostState: SnackbarHostState,
    private val darkTheme: State<Boolean>,
    private val rudeMode: State<Boolean>,
    private val backPressed: MutableState<Boolean>
) {
    /**
     * Called with the scale chosen by SettingsScreenBoxContent. The remembered transition state
     * keeps the enter animation from restarting on recomposition. The slide starts a third of the
     * content height above its final place, so content 300 px tall begins 100 px higher.
     */
    @Composable
    fun show(scale: Float) {
        // Visibility starts false and turns true, so only the enter animation ever runs, once on
        // first composition. The fade and slide both last 800 ms and run together.
        AnimatedVisibility(
            visibleState = remember { MutableTransitionState(false).apply { targetState = true } },
            enter = fadeIn(animationSpec = tween(800)) +
                    slideInVertically(
                        animationSpec = tween(800, easing = FastOutSlowInEasing),
                        initialOffsetY = { -it / 3 }
                    )
        ) {
            // Inside this block the receiver is an AnimatedVisibilityScope and the first argument
            // is a Float, so the call resolves to the extension composable below and not to this
            // class's constructor.
            SettingsScreenAnimatedContent(
                scale, context, scope, dataStore, cardType, isCustomTheme, nav, highlightSuccess,
                highlightFailure, tempName, isLoading, secretClickCount, snackbarHostState,
                darkTheme, rudeMode, backPressed
            )
        }
    }
}

/**
 * Draws the whole settings body and needs an AnimatedVisibilityScope receiver, which show supplies
 * from its AnimatedVisibility block.
 */
@Composable
fun AnimatedVisibilityScope.SettingsScreenAnimatedContent(
    scale: Float,
    context: Context,
    scope: CoroutineScope,
    dataStore: SettingsDataStore,
    cardType: State<Int>,
    isCustomTheme: State<Boolean>,
    nav: NavController,
    highlightSuccess: MutableState<Boolean>,
    highlightFailure: MutableState<Boolean>,
    tempName: MutableState<String>,
    isLoading: MutableState<Boolean>,
    secretClickCount: MutableIntState,
    snackbarHostState: SnackbarHostState,
    darkTheme: State<Boolean>,
    rudeMode: State<Boolean>,
    backPressed: MutableState<Boolean>
) {
    // The outer column spaces the title, hint and controls 24·scale dp apart, for example 21.6 dp
    // at scale 0.9.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy((24 * scale).dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Visible text is looked up by key through LanguageChanger, except the theme values and
        // the loading marker further down.
        HangingTitle(LanguageChanger.get("settings_label"), scale)

        val infiniteTransition = rememberInfiniteTransition(label = "advice")
        // Alpha runs from 0.85 to 1.0 over 3 s and back again in Reverse mode, so one full pulse
        // takes 6 s and repeats for as long as the screen is shown.
        val pulseAlpha by infiniteTransition.animateFloat(
            initialValue = 0.85f, targetValue = 1.0f,
            animationSpec = infiniteRepeatable(tween(3000, easing = LinearEasing), RepeatMode.Reverse),
            label = "adviceAlpha"
        )
        // The upward offset of 24·scale dp equals the outer column's spacing, so the hint is drawn
        // right under the title. Offset moves only the drawing, so the gap between the hint and
        // the controls below grows by the same amount.
        Text(
            LanguageChanger.get("settings_advice_label"),
            modifier = Modifier.offset(y = (-24 * scale).dp),
            style = MaterialTheme.typography.bodyMedium.copy(
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = pulseAlpha),
                fontSize = (14 * scale).sp,
                letterSpacing = (0.5 * scale).sp
            ),
            textAlign = TextAlign.Center
        )

        // The inner column spaces the form controls 16·scale dp apart, for example 12.8 dp at
        // scale 0.8.
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy((16 * scale).dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Success is checked first, so if both highlight flags are true the border shows
            // green.
            val targetBorderColor = when {
                highlightSuccess.value -> Color(0xFF2F9333)
                highlightFailure.value -> Color(0xFFA32F2F)
                else -> MaterialTheme.colorScheme.outline
            }

            // A change of target colour fades over 400 ms instead of jumping, so clearing a
            // highlight flag eases the border back to the theme outline.
            val animatedBorderColor by animateColorAsState(
                targetValue = targetBorderColor,
                animationSpec = tween(durationMillis = 400),
                label = "borderColorAnimation"
            )

            // An edit that would make the text longer than 10 characters is dropped whole, not cut
            // short: pasting 12 characters into an empty field leaves it empty. The same animated
            // colour is used for the focused and unfocused border, so a highlight shows whether or
            // not the field has focus. Typing is disabled while isLoading is true.
            OutlinedTextField(
                value = tempName.value,
                onValueChange = {
                    if (it.length <= 10) tempName.value = it
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading.value,
                textStyle = LocalTextStyle.current.copy(
                    fontSize = (16 * scale).sp,
                    letterSpacing = (0.3 * scale).sp
                ),
                label = { Text(LanguageChanger.get("enter_displayed_name")) },
                singleLine = true,
                maxLines = 1,
                shape = MaterialTheme.shapes.medium,
                colors = OutlinedTextFieldDefaults.colors(
                    cursorColor = MaterialTheme.colorScheme.primary,
                    focusedBorderColor = animatedBorderColor,
                    unfocusedBorderColor = animatedBorderColor,
                    focusedLabelColor = MaterialTheme.colorScheme.primary,
                    unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant
                )

            )

            // While isLoading is true the button shows "..." and is disabled. Each accepted tap
            // vibrates, adds one to secretClickCount and launches submitNickname on scope. The
            // count is never reset here, so five save taps in total reveal the rude-language
            // switch below.
            AnimatedButton(
                text = if (isLoading.value) "..." else LanguageChanger.get("saved_parameters"),
                scale = scale,
                enabled = !isLoading.value,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    vibrate(context)
                    secretClickCount.intValue += 1
                    scope.launch {
                        // submitNickname receives the field text, both highlight flags and
                        // isLoading as mutable state, so any value it writes redraws the border
                        // colour and the enabled states above.
                        submitNickname(
                            snackbarHostState,
                            dataStore,
                            tempName,
                            highlightFailure,
                            isLoading,
                            highlightSuccess
                        )
                    }
                }
            )

            // A faint divider at 30% outline alpha separates the name form from the display
            // options.
            HorizontalDivider(
                thickness = 1.dp,
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
            )

            // A cardType of 0 maps to the classic label and first icon, and any other value maps
            // to the fan label and second icon. This code holds cardType as read-only State, so
            // the row changes only when its owner updates that State.
            SettingsClickableItem(
                title = LanguageChanger.get("card_style_label"),
                value = if (cardType.value == 0)
                    LanguageChanger.get("classic_card_label")
                else
                    LanguageChanger.get("fan_card_label"),
                icon = if (cardType.value == 0) R.drawable.s_a else R.drawable.s_a_2,
                onClick = {
                    scope.launch {
                        toggleCardType(dataStore, context, cardType)
                    }
                }
            )


            // Like the card row, this row only displays isCustomTheme. A tap launches
            // toggleCustomTheme, and the label follows once the owner of that State changes it.
            SettingsClickableItem(
                title = LanguageChanger.get("color_theme_label"),
                value = if (isCustomTheme.value) "Custom" else "Classic",
                icon = Icons.Default.Palette,
                onClick = {
                    scope.launch {
                        toggleCustomTheme(dataStore, context, isCustomTheme)
                    }
                }
            )

            // The switch position comes only from darkTheme. The new value goes to setDarkTheme in
            // a coroutine, so the switch moves once the owner of darkTheme reflects the change.
            SettingsSwitchRow(
                label = LanguageChanger.get("dark_theme_label"),
                checked = darkTheme.value,
                onCheckedChange = {
                    scope.launch {
                        setDarkTheme(dataStore, it)
                    }
                },
                scale = scale
            )


            // The switch is shown when rude mode is already on or after at least five save taps.
            // The count only grows, so after five taps the switch stays visible even if rudeMode
            // turns false. Before that it collapses again whenever rudeMode turns false.
            AnimatedVisibility(
                visible = rudeMode.value || secretClickCount.intValue >= 5,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut(),
            ) {
                // Builds the switch with the current scale and passes this AnimatedVisibilityScope
                // to its invoke.
                SettingsScreenRudeSwitch(scope, dataStore, scale, rudeMode)(this)
            }

            // Adds 16·scale dp on top of the column spacing to set the back button apart from the
            // settings.
            Spacer(modifier = Modifier.height((16 * scale).dp))

            // backPressed guards popBackStack, so quick repeated taps pop only one entry. The flag
            // is never cleared here, so later taps only vibrate, because vibrate runs before the
            // check.
            AnimatedButton(
                text = LanguageChanger.get("back_label"),
                scale = scale,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    vibrate(context)
                    if (!backPressed.value) {
                        // Set before popping, so any tap that arrives after this point sees true
                        // and is ignored.
                        backPressed.value = true
                        nav.popBackStack()
                    }
                }
            )
        }
    }
}

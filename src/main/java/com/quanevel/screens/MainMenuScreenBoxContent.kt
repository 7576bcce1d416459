/*
 * Draws the main menu body and sizes it from the height of the enclosing BoxWithConstraints. Every
 * state handle comes in through the constructor and is read with .value inside the composable, so
 * a change to any of them recomposes the menu. A scrolling box holds a column with the header, a
 * pulsing hint, four staggered navigation buttons and a pulsing footer label, and a fox overlay is
 * drawn on top. Because invoke extends BoxWithConstraintsScope, it can only be called where that
 * scope is the receiver.
 */
package com.quanevel.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.quanevel.localization.LanguageChanger
import com.quanevel.tools.utils.animation.FoxCorner
import com.quanevel.tools.utils.animation.FoxPeekAnimation

/**
 * Holds state handles rather than plain values, so the composable always reads the current values.
 */
class MainMenuScreenBoxContent(
    private val startAnimation: MutableState<Boolean>,
    private val nav: NavController,
    private val isLoggedIn: State<Boolean>,
    private val requestsCount: State<Int>,
    private val showFoxAnimation: MutableState<Boolean>,
){
    /**
     * Sets one scale factor from the height, then applies it to the font sizes, spacings and
     * offsets below.
     */
    @Composable
    fun BoxWithConstraintsScope.invoke(){
        val screenHeight = maxHeight
        // Shrink text and spacing on short screens
        val scaleFactor = when {
            // The bounds are strict, so a height of exactly 500.dp gets 0.9 and exactly 700.dp
            // gets 1. If maxHeight is unbounded, neither test passes and the factor is 1.
            screenHeight < 500.dp -> 0.8f
            screenHeight < 700.dp -> 0.9f
            else -> 1f
        }

        // The scroll state is remembered, so the scroll position survives recomposition.
        val scrollState = rememberScrollState()

        // verticalScroll lets the content run past the visible height on short screens instead of
        // being clipped.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 24.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The header's delay of 0 puts it ahead of the buttons, whose delays are 100 to
                // 400.
                GpuAnimatedContent(
                    isVisible = startAnimation.value,
                    delay = 0,
                    slideDistance = 50f
                ) {
                    // The second pair of parentheses invokes the result of
                    // MainMenuScreenGpuContent(scaleFactor).
                    MainMenuScreenGpuContent(scaleFactor)()
                }
                // This one transition drives both pulsing alphas, adviceAlpha here and betaAlpha
                // below.
                val infiniteTransition = rememberInfiniteTransition(label = "infinite")
                // The alpha moves from 0.85 to 1 over 3000 ms and back again, so a full cycle
                // takes 6 seconds.
                val adviceAlpha by infiniteTransition.animateFloat(
                    initialValue = 0.85f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(3000, easing = LinearEasing),
                        repeatMode = RepeatMode.Reverse
                    ), label = "adviceAlpha"
                )

                Text(
                    text = LanguageChanger.get("advice_label"),
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = (14 * scaleFactor).sp,
                        letterSpacing = 0.5.sp
                    ),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.offset(y = (-24 * scaleFactor).dp).graphicsLayer {
                        // The delegated state is read inside the graphicsLayer block, so each
                        // alpha frame updates only the layer and does not recompose the Text.
                        alpha = adviceAlpha
                    }
                )

                // This column fills the width and aligns to the start. Its gap is 16.dp times the
                // factor, for example 12.8.dp at 0.8.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy((16 * scaleFactor).dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The third argument is isLoggedIn.value for the first three buttons, while
                    // the settings button passes a constant true.
                    StaggeredAnimatedButton(
                        startAnimation.value, 100, isLoggedIn.value, scaleFactor,
                        LanguageChanger.get("create_label"), Icons.Default.PlayArrow
                    ) { nav.navigate("create") }

                    StaggeredAnimatedButton(
                        startAnimation.value, 200, isLoggedIn.value, scaleFactor,
                        LanguageChanger.get("connect_to_room"), Icons.Default.Person
                    ) { nav.navigate("connect") }

                    // Only the friends button gets badgeCount, and it reads requestsCount on every
                    // recomposition.
                    StaggeredAnimatedButton(
                        startAnimation.value, 300, isLoggedIn.value, scaleFactor,
                        LanguageChanger.get("friends_label"), Icons.Default.People,
                        badgeCount = requestsCount.value
                    ) { nav.navigate("friends") }

                    // Only this call passes a seventh positional argument, true.
                    StaggeredAnimatedButton(
                        startAnimation.value, 400, true, scaleFactor,
                        LanguageChanger.get("settings_label"), Icons.Default.Settings, true
                    ) { nav.navigate("settings") }
                }

                // This spacer scales with the factor, giving 48.dp at 1 and 38.4.dp at 0.8.
                Spacer(modifier = Modifier.height((48 * scaleFactor).dp))

                // The alpha runs from 0.5 to 1 over 4000 ms with FastOutSlowIn easing. Its fade is
                // deeper and slower than the hint's.
                val betaAlpha by infiniteTransition.animateFloat(
                    initialValue = 0.5f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(4000, easing = FastOutSlowInEasing),
                        repeatMode = RepeatMode.Reverse
                    ), label = "betaAlpha"
                )
                // This text is a literal and does not go through LanguageChanger like the other
                // labels.
                Text(
                    text = "Bluff",
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = MaterialTheme.colorScheme.outline,
                        fontSize = (10 * scaleFactor).sp
                    ),
                    modifier = Modifier.graphicsLayer {
                        alpha = betaAlpha
                    }
                )
            }
            // This is the Box's last child, so it draws over the Column. Its 250.dp size does not
            // use scaleFactor.
            FoxPeekAnimation(
                startAnimation = showFoxAnimation.value,
                corner = FoxCorner.TOP_RIGHT,
                size = 250.dp,
            )
        }
    }
}

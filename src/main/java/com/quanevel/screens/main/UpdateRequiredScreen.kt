/*
 * Shows a full-screen notice that the app needs an update. It has a localized title, a softly
 * pulsing body text, and a button that vibrates and then opens an external page through a view
 * intent. UpdateRequiredScreen reads the space available after Scaffold insets and turns it into
 * one scale factor. That factor feeds every padding, gap, font size and offset here, and is also
 * passed to the title and button composables, so small screens get a uniformly shrunken layout.
 * All visible text comes from LanguageChanger by key. The only state held is the scroll position
 * and the running alpha animation.
 */
package com.quanevel.screens.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quanevel.localization.LanguageChanger
import com.quanevel.screens.AnimatedButton
import com.quanevel.screens.HangingTitle
import com.quanevel.tools.utils.vibrate

/**
 * Hands a fixed URL to whichever app handles ACTION_VIEW for it, so the page opens outside this
 * app.
 */
fun openPlayStore(context: Context) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://channel.example/game"))
    // The new-task flag lets this start an activity even when the given context is not an
    // Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

@Composable
fun UpdateRequiredScreen() {
    // Captured here because the click lambda below runs outside composition and cannot read
    // LocalContext itself.
    val context = LocalContext.current

    Scaffold(
        containerColor = Color.Transparent
    ) { paddingValues ->
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // The maxHeight and maxWidth constraints are Dp, and .value yields the plain dp number
            // compared below.
            val screenHeightDp = maxHeight.value
            val screenWidthDp = maxWidth.value
            // The first matching branch wins, so height is checked before width at each tier. For
            // example, 700x400 dp gives 0.9, 900x360 gives 0.9 through the width test, and 550x500
            // gives 0.8.
            val scaleFactor =
                when {
                    screenHeightDp < 600f -> 0.8f
                    screenWidthDp < 340f -> 0.8f
                    screenHeightDp < 800f -> 0.9f
                    screenWidthDp < 380f -> 0.9f
                    else -> 1f
                }
            val scrollState = rememberScrollState()
            // The vertical scroll keeps the button reachable when the scaled content is still
            // taller than the screen.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(horizontal = (20 * scaleFactor).dp),
                contentAlignment = Alignment.Center
            ) {
                AnimatedVisibility(
                    visible = true,
                    enter = fadeIn(animationSpec = tween(800)) + slideInVertically(
                        animationSpec = tween(800, easing = FastOutSlowInEasing),
                        initialOffsetY = { fullHeight -> -fullHeight / 3 }
                    )
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy((16 * scaleFactor).dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The scale factor is passed on so the title shrinks in step with the rest
                        // of the layout.
                        HangingTitle(text = LanguageChanger.get("update_required_title"), scaleFactor)
                        val infiniteTransition =
                            rememberInfiniteTransition(label = "advice")
                        // The alpha runs linearly from 0.85 to 1 over 3000 ms and then reverses,
                        // so one full pulse takes 6 seconds.
                        val adviceAlpha by infiniteTransition.animateFloat(
                            initialValue = 0.85f,
                            targetValue = 1f,
                            animationSpec = infiniteRepeatable(
                                animation = tween(3000, easing = LinearEasing),
                                repeatMode = RepeatMode.Reverse
                            ),
                            label = "adviceAlpha"
                        )

                        // The letter spacing is half the scale factor in sp, so 0.5 sp at full
                        // scale and 0.4 sp at 0.8.
                        Text(
                            text = LanguageChanger.get("update_required_body"),
                            style = MaterialTheme.typography.bodyMedium.copy(
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = adviceAlpha),
                                fontSize = (14 * scaleFactor).sp,
                                letterSpacing = (scaleFactor * 0.5).sp
                            ),
                            textAlign = TextAlign.Center,
                            modifier = Modifier.offset(y = (-24 * scaleFactor).dp)
                        )

                        // Together with the two 16 dp column gaps on either side, this puts 80 dp
                        // of scaled space between the body text's slot and the button.
                        Spacer(modifier = Modifier.height((48 * scaleFactor).dp))

                        AnimatedButton(
                            text = LanguageChanger.get("update_button_label"),
                            scale = scaleFactor,
                            enabled = true,
                            modifier = Modifier.fillMaxWidth(),
                            onClick = {
                                vibrate(context = context)
                                openPlayStore(context)
                            }
                        )
                    }
                }
            }
        }
    }
}

/*
 * Shared Compose widgets that size themselves by multiplying their dp and sp values by a
 * caller-supplied scale, so 1f gives the base sizes. A title hangs from a drawn rope and swings,
 * and a creak sound plays when its angle changes sign. A button shrinks slightly while it is
 * pressed. A loading label cycles trailing dots on a timer. Each widget keeps its own remembered
 * state: the last swing direction, an interaction source, or a dot counter.
 */
package com.quanevel.screens

import android.media.MediaPlayer
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quanevel.R
import com.quanevel.localization.LanguageChanger
import kotlinx.coroutines.delay

/**
 * The player is remembered, so one instance lives as long as this title stays in composition, and
 * it is released only when the title leaves.
 */
@Composable
fun HangingTitle(text: String, scale: Float = 1f) {
    val context = LocalContext.current

    // 1. Setup Audio
    val player = remember {
        MediaPlayer.create(context, R.raw.creak_sound).apply {
            setVolume(2.0f, 2.0f)
        }
    }

    // 2. Release Audio
    DisposableEffect(Unit) {
        onDispose {
            player.release()
        }
    }

    // The angle moves from -4 to 4 over 3200 ms and then reverses, so it passes zero about every
    // 3.2 seconds.
    val infiniteTransition = rememberInfiniteTransition(label = "titleSwing")

    // 3. Swing angle of +/- 4.0f
    val rotation by infiniteTransition.animateFloat(
        initialValue = -4.0f,
        targetValue = 4.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(3200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "rotation"
    )

    // Store direction. Initial is 1 (Right).
    val lastDirection = remember { mutableIntStateOf(1) }

    // 4. Detect "At Center" (0 degrees) using the previous trajectory
    LaunchedEffect(rotation) {
        // A rotation of exactly 0 counts as -1 here, so each crossing is seen only once, when the
        // sign flips.
        val currentDir = if (rotation > 0) 1 else -1

        if (currentDir != lastDirection.intValue) {
            // If the sign changed, the title just passed 0
            try {
                // If the previous creak is still playing, this crossing plays no sound. The
                // direction is still updated below, so the crossing is consumed either way. Any
                // exception from the player is swallowed.
                if (!player.isPlaying) {
                    player.seekTo(0)
                    player.start()
                }
            } catch (e: Exception) {}

            lastDirection.intValue = currentDir
        }
    }

    // 5. Dynamic Outline Colors for a subtle shadow effect
    val outlineColor = MaterialTheme.colorScheme.outline
    // The shadow reuses the outline color at 30% alpha.
    val shadowColor = outlineColor.copy(alpha = 0.3f)

    // The rope is 36dp*scale tall, and the text begins 36dp*scale down, so the text hangs from the
    // rope's end.
    Box(
        modifier = Modifier
            .height(100.dp * scale),
        contentAlignment = Alignment.TopCenter
    ) {
        // Drop-shadow for the rope
        Canvas(
            modifier = Modifier
                .height(36.dp * scale)
                .width(2.dp * scale)
                .offset(x = 1.dp, y = 1.dp)
        ) {
            drawRect(color = shadowColor)
        }

        // Hanging Line / Rope
        Canvas(
            modifier = Modifier
                .height(36.dp * scale)
                .width(2.dp * scale)
        ) {
            drawRect(color = outlineColor)
        }

        // graphicsLayer comes before padding, so the layer covers the padded area. Its top-center
        // origin is therefore the rope's top, and the text rotates around it while the rope stays
        // upright.
        Text(
            text = text,
            modifier = Modifier
                .graphicsLayer(
                    rotationZ = rotation,
                    transformOrigin = TransformOrigin(0.5f, 0f)
                )
                .padding(top = 36.dp * scale),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.headlineLarge.copy(
                fontSize = 36.sp * scale,
                fontWeight = FontWeight.Medium,
                letterSpacing = 1.sp * scale
            )
        )
    }
}

@Composable
fun AnimatedButton(
    text: String,
    scale: Float,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.primary,
    contentColor: Color = MaterialTheme.colorScheme.onPrimary,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // While pressed, the target is 0.96, which animates back to 1 on release. This works because
    // the same interaction source is handed to Button.
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed) 0.96f else 1f,
        label = "pressScale"
    )

    // The caller's modifier is applied first, then the scaled minimum height and the press scale.
    Button(
        onClick = onClick,
        modifier = modifier
            .defaultMinSize(minHeight = 52.dp * scale)
            .scale(pressScale),
        enabled = enabled,
        shape = MaterialTheme.shapes.medium,
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor
        ),
        interactionSource = interactionSource
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.titleMedium.copy(
                fontSize = 16.sp * scale,
                fontWeight = FontWeight.Normal,
                letterSpacing = 0.3.sp * scale
            )
        )
    }
}

@Composable
fun LoadingDotsText(loadingAction: Boolean, scale: Float) {
    val dotCount = remember { mutableIntStateOf(0) }
    // The effect restarts whenever loadingAction changes. Changing the key cancels the running
    // loop at its delay, which ends the dot cycle.
    LaunchedEffect(loadingAction) {
        if (loadingAction) {
            while (true) {
                delay(500)
                // Modulo 4 cycles the count 0, 1, 2, 3, 0, which shows no dots, then one, two and
                // three, one step every 500 ms.
                dotCount.intValue = (dotCount.intValue + 1) % 4
                if (!loadingAction) break
            }
        } else {
            // Resetting the count means the next show starts with no dots, and the 300 ms fade-out
            // shows the bare label.
            dotCount.intValue = 0
        }
    }

    AnimatedVisibility(
        visible = loadingAction,
        enter = fadeIn(animationSpec = tween(300)),
        exit = fadeOut(animationSpec = tween(300))
    ) {
        Text(
            text = LanguageChanger.get("loading_label") + ".".repeat(dotCount.intValue),
            modifier = Modifier.height(20.dp * scale),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium.copy(
                fontSize = 14.sp * scale
            )
        )
    }
}

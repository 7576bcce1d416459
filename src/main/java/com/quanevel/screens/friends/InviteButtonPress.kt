/*
 * Draws a tonal button whose label animates when the title changes and which briefly shrinks when
 * pressed. A remembered pressed flag drives an animated scale: a click sets the flag, then a
 * coroutine from the composition's scope runs the caller's handler, waits and clears it.
 */
package com.quanevel.screens.friends

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InviteButton(title: String, onClick: () -> Unit) {

    // Remembered across recompositions, so the press state persists through the frames of the
    // shrink animation.
    val buttonPressed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Moves toward 0.95 while pressed and back to 1, taking 100ms each way.
    val scale by animateFloatAsState(
        targetValue = if (buttonPressed.value) 0.95f else 1f,
        animationSpec = tween(durationMillis = 100),
        label = "button_scale"
    )

    FilledTonalButton(
        onClick = {
            buttonPressed.value = true
            scope.launch {
                // The caller's handler runs inside the launched coroutine, after the pressed flag
                // is already set.
                onClick()
                // Holding the press for 150ms outlasts the 100ms scale tween, so the button
                // reaches 0.95 before growing back.
                delay(150)
                buttonPressed.value = false
            }
        },
        modifier = Modifier.scale(scale),
        shape = MaterialTheme.shapes.medium,
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0D47A1))
    ) {
        // When the title changes, the new text fades in while rising from half its height below,
        // and the old text fades out while moving up by half its height; both fades take 300ms.
        AnimatedContent(
            targetState = title,
            transitionSpec = {
                (fadeIn(animationSpec = tween(300)) + slideInVertically { it / 2 })
                    .togetherWith(fadeOut(animationSpec = tween(300)) + slideOutVertically { -it / 2 })
            },
            label = "invite_button_text"
        ) { targetText ->
            Text(
                text = targetText,
                color = Color(0xFFE3F2FD),
                fontSize = 14.sp,
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontWeight = FontWeight.W500,
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
            )
        }
    }
}

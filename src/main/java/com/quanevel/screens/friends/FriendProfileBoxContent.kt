/*
 * Renders a friend's profile panel from one observed FriendProfileUiState, choosing a loading,
 * error or profile view. The available height picks a scale factor, which sets the error padding
 * and is passed to ProfileDetails. When loading ends, the content fades and slides in, and a
 * separate spinner covers the loading period.
 */
package com.quanevel.screens.friends

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quanevel.localization.LanguageChanger

@Composable
fun FriendProfileBoxContent(
    uiState: State<FriendProfileUiState>,
) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
    ) {
        // Shrinks spacing on short screens. A 600dp-tall area gives 0.9, so the error padding
        // becomes 32 × 0.9 = 28.8dp, while 700dp or more keeps 1.
        val scaleFactor = when {
            maxHeight < 500.dp -> 0.8f
            maxHeight < 700.dp -> 0.9f
            else -> 1f
        }

        // The content enters over 800ms, starting a third of its own height above its final
        // position, and is shown only while isLoading is false.
        AnimatedVisibility(
            visible = !uiState.value.isLoading,
            enter = fadeIn(animationSpec = tween(800)) + slideInVertically(
                initialOffsetY = { -it / 3 },
                animationSpec = tween(800, easing = FastOutSlowInEasing)
            ),
            exit = fadeOut()
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                contentAlignment = Alignment.TopCenter
            ) {
                // Branches are checked in order, so an error message wins over a profile when both
                // are set; when neither is set, the box stays empty.
                when {
                    uiState.value.isLoading -> {
                        CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                    }
                    uiState.value.errorMessage != null -> {
                        Text(
                            text = uiState.value.errorMessage ?: LanguageChanger.get("error_label"),
                            modifier = Modifier
                                .padding((32 * scaleFactor).dp)
                                .align(Alignment.Center),
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                    uiState.value.profile != null -> {
                        // Reads the profile again through let to get a non-null value for
                        // ProfileDetails, along with the scale factor.
                        uiState.value.profile?.let { ProfileDetails(it, scaleFactor) }
                    }
                }
            }
        }

        // Loading indicator shown while the animated content is hidden
        if (uiState.value.isLoading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        }
    }
}

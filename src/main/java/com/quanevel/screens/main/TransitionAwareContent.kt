package com.quanevel.screens.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay

// Shows an empty full-size box first and only composes the content after a short delay
@Composable
fun TransitionAwareContent(
    content: @Composable () -> Unit
) {
    var isVisible by remember { mutableStateOf(false) }
    // Keyed on Unit, so the delay runs once per entry into composition; leaving and re-entering
    // resets the state and waits again.
    LaunchedEffect(Unit) {
        delay(350) // Wait before showing the content
        isVisible = true
    }
    if (isVisible) {
        content()
    } else {
        // Full-size placeholder holds the layout space during the wait.
        Box(modifier = Modifier.fillMaxSize())
    }
}

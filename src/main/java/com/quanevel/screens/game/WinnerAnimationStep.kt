/*
 * Animates a winner step's value to 1 after a delay that grows with its position.
 */
package com.quanevel.screens.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

import kotlin.random.Random

import kotlinx.coroutines.delay

suspend fun WinnerAnimationStep.run() {
    // Stagger the start by position
    delay(index * 30L)
    // The duration is random, from 2000 to 2999 ms, so the steps finish out of sync.
    anim.animateTo(1f, tween(durationMillis = 2000 + (Random.nextInt(1000)), delayMillis = 0, easing = LinearEasing))
}

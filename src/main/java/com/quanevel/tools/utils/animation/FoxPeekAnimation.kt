package com.quanevel.tools.utils.animation

import android.graphics.drawable.AnimationDrawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.quanevel.R
import com.google.accompanist.drawablepainter.rememberDrawablePainter

@Composable
fun FoxPeekAnimation(
    modifier: Modifier = Modifier,
    startAnimation: Boolean = false,
    corner: FoxCorner = FoxCorner.BOTTOM_RIGHT,
    size: Dp = 400.dp, // Size of the fox visual area
    verticalShift: Dp = (-20).dp // Vertical offset of the fox image
) {
    val context = LocalContext.current
    
    // Initialize the drawable only once
    val animationDrawable = remember {
        (ContextCompat.getDrawable(context, R.drawable.fox_animation) as? AnimationDrawable)?.apply {
            // One-shot makes the frames play once and hold the last frame instead of looping.
            setOneShot(true)
        }
    }

    // Handle trigger
    LaunchedEffect(startAnimation) {
        // Only a change of startAnimation reruns this; a false value never stops or rewinds a
        // running animation.
        if (startAnimation) {
            animationDrawable?.start()
        }
    }

    // Ensure the drawable stops animating when this leaves the composition
    DisposableEffect(Unit) {
        onDispose {
            animationDrawable?.stop()
        }
    }

    val painter = rememberDrawablePainter(drawable = animationDrawable)

    val alignment = when (corner) {
        FoxCorner.BOTTOM_RIGHT -> Alignment.BottomEnd
        FoxCorner.BOTTOM_LEFT -> Alignment.BottomStart
        FoxCorner.TOP_RIGHT -> Alignment.TopEnd
        FoxCorner.TOP_LEFT -> Alignment.TopStart
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = alignment
    ) {
        // Calculate offset to "hide" a portion of the fox (1/3)
        // For Right alignments, we move Positive (to the right) to hide the right edge.
        // For Left alignments, we move Negative (to the left) to hide the left edge.
        val offsetX = when (corner) {
            // With the default 400.dp size this is about 133.3.dp, so a third of the image lies
            // past the Box edge.
            FoxCorner.BOTTOM_RIGHT, FoxCorner.TOP_RIGHT -> size / 3
            FoxCorner.BOTTOM_LEFT, FoxCorner.TOP_LEFT -> -size / 3
        }

        Image(
            painter = painter,
            contentDescription = "Fox peeking animation",
            modifier = Modifier
                .size(size)
                .offset(x = offsetX, y = verticalShift)
                .graphicsLayer {
                    // A scale of -1 mirrors the drawing about the layer's centre, so left corners
                    // show the fox facing the other way; layout size and offset are unchanged.
                    scaleX = when (corner) {
                        FoxCorner.BOTTOM_RIGHT, FoxCorner.TOP_RIGHT -> 1f
                        FoxCorner.BOTTOM_LEFT, FoxCorner.TOP_LEFT -> -1f
                    }
                }
        )
    }
}

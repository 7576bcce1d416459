package com.quanevel.screens.game

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

/**
 * Only the display changes; the field's stored value keeps its own case. Each character is drawn
 * at 18sp times scale, so a scale of 1.5 gives 27sp.
 */
class AnimatedUppercaseTransformation(val scale: Float) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val animatedOutput = AnnotatedString.Builder().apply {
            // uppercaseChar keeps casing the same whatever the device language, so a Turkish locale
            // does not turn i into a dotted capital İ, and gives one character for each one, so ß
            // stays ß.
            val uppercaseText = text.text.map { it.uppercaseChar() }
            // Each character gets its own scaled span; the length stays unchanged, so offsets map one to one.
            uppercaseText.forEach { char ->
                withStyle(
                    SpanStyle(
                        fontSize = (18 * scale).sp,
                        fontWeight = FontWeight.Medium,
                    )
                ) {
                    append(char)
                }
            }
        }.toAnnotatedString()

        return TransformedText(animatedOutput, OffsetMapping.Identity)
    }
}

/*
 * Renders a horizontal, scrolling strip of player chips from a list of PlayerUiModel, one chip per
 * player keyed by uuid. Each chip derives its border, background, name style and avatar from the
 * player's status, turn flag and card count. Colour and width changes animate, and a per-chip
 * Animatable drives a looping pulse that a LaunchedEffect starts or resets whenever the pulse
 * condition changes. A badge coloured from red to green by card count sits on the avatar, and an
 * emoji image resolved through EmojiConstants pops in over the chip's top-right corner.
 */
package com.quanevel.animates

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.quanevel.models.PlayerStatus
import com.quanevel.models.PlayerUiModel
import com.quanevel.tools.constants.EmojiConstants

@Composable
fun PlayersRow(players: List<PlayerUiModel>) {
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Keying by uuid lets each chip keep its remembered pulse and colour state and lets
        // animateItem move it when players reorder; LazyRow rejects duplicate keys, so every uuid
        // in the list must be distinct.
        items(players.size, key = { idx -> players[idx].uuid }) { index ->
            val p = players[index]
            val isOut = p.status == PlayerStatus.DISCONNECTED
            val isReconnecting = p.status == PlayerStatus.RECONNECTING
            val highlight = p.isCurrentTurn
            val cardCount = p.cardsCount

            // The branches are checked in order, so the current turn outranks every status; a
            // disconnected player whose turn it is gets the primary border, not red, and the
            // zero-card colour applies only to a connected player who is not on turn.
            val borderColor = when {
                highlight -> MaterialTheme.colorScheme.primary
                isOut -> Color.Red
                isReconnecting -> Color(0xFFFFB74D) // Light orange for reconnecting
                cardCount == 0 -> MaterialTheme.colorScheme.secondary.copy(alpha = 0.7f) // Highlight 0 cards
                else -> MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)
            }
            
            // Smooth border color transition
            val animatedBorderColor by animateColorAsState(
                targetValue = borderColor,
                animationSpec = tween(300),
                label = "borderColor"
            )
            
            // Smooth border width transition
            val borderWidth by animateDpAsState(
                targetValue = if (highlight) 2.dp else 1.dp,
                animationSpec = tween(300),
                label = "borderWidth"
            )

            // Subtle background pulse for active items
            val pulse = remember { Animatable(1f) }
            // The pulse only loops for the current turn, disconnected or reconnecting chips, and
            // those are exactly the chipBg branches that read pulse.value.
            val shouldPulse = highlight || isOut || isReconnecting
            
            val chipBg = when {
                // With pulse swinging between 1 and 0.6 the alpha moves between 0.20 (0.08 + 0.12)
                // and 0.152 (0.08 + 0.6 × 0.12), a faint breathing tint.
                highlight -> MaterialTheme.colorScheme.primary.copy(alpha = 0.08f + pulse.value * 0.12f)
                // Here the alpha is proportional to the pulse, so it runs from 0.1 down to 0.06
                // and back.
                isOut -> MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.1f * pulse.value)
                isReconnecting -> MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.1f * pulse.value)
                cardCount == 0 -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                else -> MaterialTheme.colorScheme.surfaceVariant
            }

            // Changing either key cancels the running coroutine, which is the only way the
            // infinite animation below stops, and launches a new one; when pulsing ends the value
            // snaps back to 1 so the static branches start from a full value.
            LaunchedEffect(p.uuid, shouldPulse) {
                if (shouldPulse) {
                    // animateTo starts from the current value and, being infinitely repeatable,
                    // never returns; Reverse makes each 900 ms cycle run 1 → 0.6 → 1 instead of
                    // jumping back.
                    pulse.animateTo(
                        targetValue = 0.6f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(900, easing = LinearEasing),
                            repeatMode = RepeatMode.Reverse
                        )
                    )
                } else {
                    pulse.snapTo(1f)
                }
            }

            // The outer Box stacks the chip Column and the emoji overlay so the emoji can be
            // aligned to the chip's corner.
            Box(
                modifier = Modifier
                    .animateItem()
            ) {
                // The chip is clipped before its background and border so both follow the medium
                // shape, and padding comes last so it sits inside the border.
                Column(
                    modifier = Modifier
                        .widthIn(min = 96.dp)
                        .clip(MaterialTheme.shapes.medium)
                        .background(chipBg)
                        .border(borderWidth, animatedBorderColor, MaterialTheme.shapes.medium)
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Avatar with Card Count
                    Box(
                        modifier = Modifier.size(48.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Avatar Circle
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.primaryContainer)
                                .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f), CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            // A player with zero cards shows an emoji in place of the initial; a
                            // negative count falls through to the initial and, because the badge
                            // needs a positive count, shows no badge.
                            if (cardCount == 0) {
                                Text("👀", fontSize = 14.sp)
                            } else {
                                // take(1) on an empty name yields an empty string, leaving the
                                // avatar circle blank.
                                Text(
                                    text = p.name.take(1).uppercase(),
                                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 16.sp
                                )
                            }
                        }

                        // Card Count Badge
                        if (cardCount > 0) {
                            // The hue climbs linearly with the count, capped at 26: 1 card gives
                            // about 4.6 (red), 13 gives 60 (yellow), 26 or more give 120 (green).
                            // Because this state lives inside the cardCount > 0 branch, it is
                            // dropped when the badge disappears and restarts without animating
                            // when it returns.
                            val badgeColor by animateColorAsState(
                                targetValue = Color.hsv(
                                    hue = (cardCount.coerceIn(0, 26) / 26f) * 120f,
                                    saturation = 1f,
                                    value = 1f
                                ), label = "color"
                            )

                            // Aligned to the avatar box's bottom-end and nudged 4 dp right and 2
                            // dp down, the badge hangs slightly past the 48 dp box.
                            Surface(
                                modifier = Modifier.align(Alignment.BottomEnd).offset(x= 4.dp, y= 2.dp).shadow(4.dp, RoundedCornerShape(4.dp)),
                                shape = RoundedCornerShape(4.dp),
                                color = MaterialTheme.colorScheme.surface,
                                border = BorderStroke(1.dp, badgeColor)
                            ) {
                                Row(
                                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start
                                ) {
                                    // The count, a small gap and a 6 × 8 dp rectangle drawn as a
                                    // tiny card all share badgeColor, so they recolour together.
                                    Text(
                                        text = "$cardCount",
                                        color = badgeColor,
                                        style = MaterialTheme.typography.labelSmall,
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 11.sp
                                    )
                                    Spacer(modifier = Modifier.width(2.dp))
                                    // Card icon
                                    Box(
                                        modifier = Modifier
                                            .size(6.dp ,8.dp)
                                            .background(badgeColor, RoundedCornerShape(1.dp))
                                    )
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // The name turns to the error colour only for a disconnected player; a
                    // reconnecting player keeps onSurface. Bold marks the current turn, and a
                    // single ellipsised line keeps chips from growing tall.
                    Text(
                        text = p.name,
                        style = MaterialTheme.typography.bodyMedium,
                        color = when {
                            isOut -> MaterialTheme.colorScheme.error
                            else -> MaterialTheme.colorScheme.onSurface
                        },
                        fontWeight = if (highlight) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // A missing reconnectTime counts as 0, so the countdown area is shown only
                    // while reconnecting with a positive time.
                    val showReconnectCountdown =
                        isReconnecting && (p.reconnectTime ?: 0L) > 0L

                    AnimatedVisibility(showReconnectCountdown) {

                    }
                }



                val activeId = p.activeEmoji

                // emojiRes is null when no emoji is active or when getResId yields null, and that
                // null is what hides the overlay below.
                val emojiRes = activeId?.let { EmojiConstants.getResId(it) }

                val showEmoji = emojiRes != null


                // A medium-bouncy, low-stiffness spring makes the emoji overshoot as it grows in,
                // while the fade runs alongside.
                val enterAnim = scaleIn(
                    animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow)
                ) + fadeIn()

                // The exit is a short 150 ms tween, so the emoji leaves faster than it arrives.
                val exitAnim = scaleOut(animationSpec = tween(durationMillis = 150)) + fadeOut()

                // The negative y offset and the 8 dp x offset push the overlay past the chip's
                // top-right corner, and zIndex 10 keeps it drawn above the chip Column.
                AnimatedVisibility(
                    visible = showEmoji,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 8.dp, y = -8.dp)
                        .zIndex(10f),
                    enter = enterAnim,
                    exit = exitAnim
                ) {
                    // The let guard is needed because painterResource takes a non-null id, while
                    // the content lambda is also recomposed during the exit animation.
                    emojiRes?.let { res ->
                        // Use painterResource from res folder

                        Image(

                            painter = painterResource(id = res),

                            contentDescription = null,

                            modifier = Modifier.size(48.dp).padding(4.dp)

                        )

                    }

                }

            }
        }
    }
}

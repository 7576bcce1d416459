/*
 * Renders the room-creation form inside an existing column, reading and writing state holders that
 * the caller owns, so every choice made here is visible to the code that created them. It shows
 * four sections separated by dividers: a player count picker limited to 2 through 10, a
 * horizontally scrolling row of bet options, and toggle rows for jokers and for a private room.
 * The class stores nothing itself; each control writes into its matching MutableIntState or
 * MutableState, and reading those values during composition makes the form redraw when they
 * change.
 */
package com.quanevel.screens.game

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quanevel.localization.LanguageChanger
import com.quanevel.tools.utils.vibrate

/**
 * Содержимое карточки создания комнаты: игроки, ставка, джокеры, приватность.
 */
class CreateRoomCardContent(
    private val context: Context,
    private val players: MutableIntState,
    private val betOptions: List<Int>,
    private val selectedBet: MutableIntState,
    private val jokers: MutableState<Boolean>,
    private val isPrivate: MutableState<Boolean>
) {
    /**
     * Content is an extension on ColumnScope, so it can only be called from inside a Column's
     * content lambda; the layout itself comes from the nested Column below.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // 1. Количество игроков
            SectionTitle(LanguageChanger.get("players_count"), Icons.Default.Group)
            // The lambda stores whatever count the selector reports, so the 2 to 10 bounds passed
            // here are the only limits this code applies.
            PlayerCountSelector(
                selectedCount = players.intValue,
                minPlayers = 2,
                maxPlayers = 10,
                onCountChange = { players.intValue = it }
            )

            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

            // 2. Ставка
            SectionTitle("Ставка", Icons.Default.Casino)

            // The row's content lambda is remembered with context as its only key, so it is built
            // once and reused across recompositions; it keeps the betOptions list and selectedBet
            // holder it captured at that time until context changes.
            val betContent = remember<LazyListScope.() -> Unit>(context) {
                {
                    // One item per bet option, so a list of four bets gives indices 0 to 3, each
                    // drawn by the lambda from betOptionItem; an empty list gives an empty row.
                    items(
                        count = betOptions.size,
                        itemContent = betOptionItem(
                            options = betOptions,
                            ctx = context,
                            selectedBet = selectedBet
                        )
                    )
                }
            }

            LazyRow(
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                content = betContent
            )

            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

            // 3. Переключатель Джокеров
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { vibrate(context); jokers.value = !jokers.value }
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tapping anywhere on the row vibrates and flips jokers, so the label acts as part
                // of the toggle.
                Text(
                    text = LanguageChanger.get("with_jokers"),
                    style = MaterialTheme.typography.titleMedium
                )
                // Taps on the Switch itself are handled by the Switch, which sets the new value
                // directly without the vibration that the row's click adds.
                Switch(
                    checked = jokers.value,
                    onCheckedChange = { jokers.value = it }
                )
            }

            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

            // 4. Переключатель приватности
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { vibrate(context); isPrivate.value = !isPrivate.value }
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = LanguageChanger.get("private_room_label"),
                    style = MaterialTheme.typography.titleMedium
                )
                // Same split as the jokers row: the Switch sets isPrivate directly, while taps
                // elsewhere on the row vibrate and then invert it.
                Switch(
                    checked = isPrivate.value,
                    onCheckedChange = { isPrivate.value = it }
                )
            }
        }
    }


}

/*
 * Renders a bottom-sheet body with a centred title and a grid of emoji cells, one per entry in
 * EmojiConstants.EMOJI_LIST. The view model, context and picker-visibility state come in through
 * the constructor and are handed unchanged to every EmojiItem cell.
 */
package com.quanevel.screens.game

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quanevel.network.handling.GameViewModel
import com.quanevel.tools.constants.EmojiConstants

/**
 * Holds the three dependencies once, so Content can be called without arguments from a sheet's
 * content lambda.
 */
class EmojiPickerSheetContent(
    private val vm: GameViewModel,
    private val context: Context,
    private val showEmojiPicker: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Отправить эмоцию",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )

            val emojiList = EmojiConstants.EMOJI_LIST

            // Adaptive(64.dp) fits as many columns of at least 64dp as the width allows, counting
            // the 16dp spacing. For example, 328dp of usable width gives (328+16)/(64+16) = 4
            // columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(64.dp),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Uses the count overload: every cell receives the whole list plus its position,
                // and items are identified only by index.
                items(emojiList.size) { index ->
                    EmojiItem(
                        emojiList = emojiList,
                        index = index,
                        vm = vm,
                        context = context,
                        showEmojiPicker = showEmojiPicker
                    )
                }
            }
        }
    }
}

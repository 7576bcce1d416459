/*
 * Flips the saved card type between 0 and 1, then vibrates; any value other than 0 becomes 0.
 */
package com.quanevel.screens

import android.content.Context
import androidx.compose.runtime.State
import com.quanevel.tools.SettingsDataStore
import com.quanevel.tools.utils.vibrate

suspend fun toggleCardType(
    dataStore: SettingsDataStore,
    context: Context,
    cardType: State<Int>
): Unit {
    val new = if (cardType.value == 0) 1 else 0
    dataStore.saveCardType(new)
    vibrate(context)
}

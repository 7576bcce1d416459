/*
 * Stores the card type Int, replacing any previous value.
 */
package com.quanevel.tools

import androidx.datastore.preferences.core.MutablePreferences

fun saveCardType(prefs: MutablePreferences, type: Int) {
    prefs[SettingsDataStore.CARD_TYPE] = type
}

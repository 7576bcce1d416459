package com.quanevel.screens

import com.quanevel.localization.LanguageChanger
import com.quanevel.tools.SettingsDataStore

suspend fun setRudeMode(
    dataStore: SettingsDataStore,
    new: Boolean
) {
    // The language tone is switched along with the saved setting, before it: the store's change
    // recomposes the screen, which must already read the new tone.
    LanguageChanger.setTone(new)

    dataStore.setRudeMode(new)
}

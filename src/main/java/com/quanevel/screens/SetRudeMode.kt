package com.quanevel.screens

import com.quanevel.localization.LanguageChanger
import com.quanevel.tools.SettingsDataStore

suspend fun setRudeMode(
    dataStore: SettingsDataStore,
    new: Boolean
) {
    dataStore.setRudeMode(new)

    // The language tone is switched along with the saved setting.
    LanguageChanger.setTone(new)
}

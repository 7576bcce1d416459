/*
 * Maps each preferences snapshot to a dark-theme flag sent downstream.
 */
package com.quanevel.tools

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class InitialDarkThemeCollector(
	private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {

	override suspend fun emit(value: Preferences) {
		// An absent key yields null, which is not equal to true, so false is emitted.
		downstream.emit(value[SettingsDataStore.KEY_DARK_THEME] == true)
	}
}

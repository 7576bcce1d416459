/*
 * Wraps a preferences flow as a Boolean flow, mapping each snapshot through
 * InitialDarkThemeCollector.
 */
package com.quanevel.tools

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class InitialDarkThemeFlow(
	private val upstream: Flow<Preferences>,
) : Flow<Boolean> {

	override suspend fun collect(collector: FlowCollector<Boolean>) {
		// Each collect call subscribes to upstream afresh.
		upstream.collect(InitialDarkThemeCollector(collector))
	}
}

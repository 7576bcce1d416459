/*
 * Formats an Int as a whole number, puts dots between groups of thousands, and appends the
 * currency symbol with no space.
 */
package com.quanevel.tools.utils

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

fun Int.formatBalance(currencySymbol: String = "₽"): String {
    val ruLocale = Locale.Builder()
        .setLanguage("ru")
        .setRegion("RU")
        .build()

    // Setting the grouping separator here overrides the one the Russian locale provides.
    val dfs = DecimalFormatSymbols(ruLocale).apply {
        groupingSeparator = '.'
    }

    // The pattern groups by three and always prints at least one digit: 1234567 gives
    // "1.234.567₽", 0 gives "0₽" and -1500 gives "-1.500₽".
    val formatter = DecimalFormat("#,##0", dfs)

    return formatter.format(this) + currencySymbol
}

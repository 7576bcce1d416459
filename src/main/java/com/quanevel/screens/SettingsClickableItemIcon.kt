/*
 * Draws a settings row icon from either a drawable resource id or a vector image, filling the
 * available space. The painter is chosen by the runtime type of iconData, and the tint follows the
 * same test, so vector icons take the theme colour.
 */
package com.quanevel.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.quanevel.R

class SettingsClickableItemIcon(val iconData: Any) {

    @Composable
    operator fun invoke(scope: ColumnScope){
        // An Int is read as a drawable resource id, and anything that is neither an Int nor an
        // ImageVector falls back to R.drawable.s_a.
        val painter = when (iconData) {
            is Int -> painterResource(id = iconData)
            is ImageVector -> rememberVectorPainter(iconData)
            else -> painterResource(id = R.drawable.s_a)
        }

        Image(
            painter = painter,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
            colorFilter = if (iconData is ImageVector) {
                // Only vector icons are tinted with the theme's primary colour, and resource
                // images keep their own colours.
                ColorFilter.tint(MaterialTheme.colorScheme.primary)
            } else null
        )
    }
}

/*
 * Draws the widget's header line: a fixed one-line title in a 70dp slot on the left and the 24dp
 * app icon pushed to the right edge. Callers invoke it with their RowScope so both parts join the
 * caller's Row.
 */
package com.zalnorel.app.glance

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.zalnorel.app.R

class HeaderRowContent(
    private val preferDarkTheme: Boolean?,
) {
    @Composable
    operator fun invoke(row: RowScope) {
        row.apply {
            Row(
                horizontalAlignment = Alignment.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "攒金统计", modifier = GlanceModifier
                        .width(70.dp), style = TextStyle(
                        fontSize = 16.sp,
                        color = if (preferDarkTheme != null) ColorProvider(
                            if (preferDarkTheme == true) Color.White else Color.Black
                        ) else GlanceTheme.colors.onBackground
                    ), maxLines = 1
                )
            }
            // The weighted spacer takes all leftover width, which is what pushes the icon to the
            // far end of the row.
            Spacer(modifier = GlanceModifier.defaultWeight())
            Image(
                provider = ImageProvider(R.drawable.app_icon),
                contentDescription = "金攒攒",
                modifier = GlanceModifier.fillMaxSize().size(24.dp)
            )
        }
    }
}

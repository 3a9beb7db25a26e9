/*
 * Composes one full row: the badge and name group on the left, a weighted spacer, and the 24dp app
 * icon on the right. It must be invoked inside a Row.
 */
package com.zalnorel.app.glance

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.size
import com.zalnorel.app.R

class GoldBookRowContent(private val tagColor: Color, private val preferDarkTheme: Boolean?, private val goldBookName: String, private val currentGoldBookType: String){

    @Composable
    operator fun invoke(rowScope: RowScope) {
        Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The inner Row passes its own RowScope as this, which GoldBookNameRowContent
                // takes as its argument.
                GoldBookNameRowContent(tagColor, preferDarkTheme, goldBookName, currentGoldBookType)(this)
            }
            // defaultWeight exists only in RowScope, so it is taken from the outer rowScope. The
            // spacer then fills the leftover width and pushes the icon to the end.
            Spacer(modifier = rowScope.run { GlanceModifier.defaultWeight() })
            Image(
                provider = ImageProvider(R.drawable.app_icon),
                contentDescription = "金攒攒",
                modifier = GlanceModifier
                    .fillMaxSize()
                    .size(24.dp)
            )
    }

}

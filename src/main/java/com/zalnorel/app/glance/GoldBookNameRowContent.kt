/*
 * Lays out the left part of a notebook row: a rounded, tag-coloured badge holding the type label,
 * a 6dp gap, then the notebook name on one line. tagColor sets the badge background and, through
 * GoldBookTagContent, the badge text colour, while preferDarkTheme affects only the name.
 */
package com.zalnorel.app.glance

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * A null `preferDarkTheme` means there is no explicit preference.
 */
class GoldBookNameRowContent(private val tagColor: Color, private val preferDarkTheme: Boolean?, private val goldBookName: String, private val currentGoldBookType: String){

    @Composable
    operator fun invoke(rowScope: RowScope) {
        Box(
                    modifier = GlanceModifier
                        .background(tagColor)
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                        .cornerRadius(6.dp)
                ) {
                    // The tag text also gets tagColor, so it can pick a colour that contrasts with
                    // the badge behind it.
                    GoldBookTagContent(currentGoldBookType, tagColor)()
                }
                Spacer(modifier = GlanceModifier.width(6.dp))
                Text(
                    text = goldBookName,
                    modifier = GlanceModifier.width(70.dp),
                    style = TextStyle(
                        // An explicit theme preference wins; otherwise follow the Glance theme
                        color = preferDarkTheme?.let {
                            // For example, true gives white, false gives black, and null falls
                            // through to the theme's onBackground.
                            ColorProvider(if (it) Color.White else Color.Black)
                        } ?: GlanceTheme.colors.onBackground,
                        fontSize = 14.sp
                    ),
                    maxLines = 1
                )
    }

}

/*
 * Renders the 12sp badge label. Its text is GoldStatisticsWidgetGlanceAppWidget.typeString of the
 * current type, and its colour is getContrastingTextColor applied to tagColor, so it is chosen
 * against the badge background it sits on.
 */
package com.zalnorel.app.glance

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

class GoldBookTagContent(private val currentGoldBookType: String, private val tagColor: Color){
    @Composable
    operator fun invoke() {
        Text(
            text = GoldStatisticsWidgetGlanceAppWidget.typeString(currentGoldBookType),
            modifier = GlanceModifier,
            style = TextStyle(
                color = ColorProvider(getContrastingTextColor(tagColor)),
                fontSize = 12.sp
            ),
        )
    }
}

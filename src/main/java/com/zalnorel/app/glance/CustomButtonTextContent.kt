/*
 * Renders one Glance Text at a fixed 13sp, with the given Color wrapped in a ColorProvider so it
 * stays that single color.
 */
package com.zalnorel.app.glance

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

class CustomButtonTextContent(private val text: String, private val color: Color){
    @Composable
    operator fun invoke() {
        Text(
            text = text,
            style = TextStyle(color = ColorProvider(color), fontSize = 13.sp)
        )
    }
}

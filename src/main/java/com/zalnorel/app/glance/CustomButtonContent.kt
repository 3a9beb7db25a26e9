/*
 * Draws a clickable Glance Box as a button, with one of two drawable backgrounds and a centred
 * label drawn by CustomButtonTextContent. The instance only holds its constructor values, and
 * invoke must run inside a Glance composition.
 */
package com.zalnorel.app.glance

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.padding
import com.zalnorel.app.R

class CustomButtonContent(private val horizontal: Dp, private val vertical: Dp, private val outlined: Boolean, private val onClick: Action, private val text: String, private val color: Color){

    @Composable
    operator fun invoke() {
        Box(
                modifier = GlanceModifier
                    .padding(horizontal = horizontal, vertical = vertical)
                    .background(
                        if (outlined) ImageProvider(R.drawable.outlined_button_bg)
                        else ImageProvider(R.drawable.filled_button_bg)
                    )
                    .clickable(onClick),
                contentAlignment = Alignment.Center
            ) {
                // The label object is built and invoked at once with this button's text and color.
                CustomButtonTextContent(text, color)()
            }
    }

}

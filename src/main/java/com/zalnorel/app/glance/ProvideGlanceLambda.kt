/*
 * Reads the current Glance state and passes it, with the context, to the widget's GlanceContent to
 * render.
 */
package com.zalnorel.app.glance

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.glance.LocalState
import es.antonborri.home_widget.HomeWidgetGlanceState

class ProvideGlanceLambda(
    private val widget: GoldStatisticsWidgetGlanceAppWidget,
    private val context: Context,
) {
    @Composable
    operator fun invoke() {
        // The cast throws ClassCastException if the provided state is not a HomeWidgetGlanceState.
        val state = LocalState.current as HomeWidgetGlanceState
        widget.GlanceContent(context, state)
    }
}

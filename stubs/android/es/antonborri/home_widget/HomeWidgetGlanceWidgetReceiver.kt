// Stand-in for the home_widget Flutter plugin's Glance support, which no registry serves.
package es.antonborri.home_widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** The receiver of a Glance widget whose state is the plugin's preferences. */
abstract class HomeWidgetGlanceWidgetReceiver<T : GlanceAppWidget> : GlanceAppWidgetReceiver() {
    abstract override val glanceAppWidget: T
}

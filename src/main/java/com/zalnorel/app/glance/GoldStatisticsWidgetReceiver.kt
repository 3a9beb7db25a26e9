/*
 * Ties the gold statistics Glance widget to the home_widget receiver base, which uses the instance
 * created here.
 */
package com.zalnorel.app.glance

import es.antonborri.home_widget.HomeWidgetGlanceWidgetReceiver

class GoldStatisticsWidgetReceiver : HomeWidgetGlanceWidgetReceiver<GoldStatisticsWidgetGlanceAppWidget>() {
    override val glanceAppWidget: GoldStatisticsWidgetGlanceAppWidget = GoldStatisticsWidgetGlanceAppWidget()
}

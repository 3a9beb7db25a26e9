package com.zalnorel.app.glance

import unnamed.HomeWidgetGlanceWidgetReceiver

class GoldStatisticsWidgetReceiver : HomeWidgetGlanceWidgetReceiver<GoldStatisticsWidgetGlanceAppWidget>() {
    /**
     * The widget this receiver serves, created once per receiver instance.
     */
    override val glanceAppWidget: GoldStatisticsWidgetGlanceAppWidget = GoldStatisticsWidgetGlanceAppWidget()
}

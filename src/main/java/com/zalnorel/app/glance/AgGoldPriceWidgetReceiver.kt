package com.zalnorel.app.glance

import unnamed.HomeWidgetGlanceWidgetReceiver

class AgGoldPriceWidgetReceiver : HomeWidgetGlanceWidgetReceiver<AgGoldPriceWidgetGlanceAppWidget>() {
    /**
     * The widget this receiver serves, created once per receiver instance.
     */
    override val glanceAppWidget: AgGoldPriceWidgetGlanceAppWidget = AgGoldPriceWidgetGlanceAppWidget()
}

/*
 * Connects the platform's widget broadcasts for this receiver to GoldPriceWidgetGlanceAppWidget
 * through the home_widget plugin's Glance receiver base class.
 */
package com.zalnorel.app.glance

import es.antonborri.home_widget.HomeWidgetGlanceWidgetReceiver

class GoldPriceWidgetReceiver : HomeWidgetGlanceWidgetReceiver<GoldPriceWidgetGlanceAppWidget>() {
    /**
     * The widget this receiver serves, created once per receiver instance.
     */
    override val glanceAppWidget: GoldPriceWidgetGlanceAppWidget = GoldPriceWidgetGlanceAppWidget()
}

/*
 * Connects the platform's widget broadcasts for this receiver to PtGoldPriceWidgetGlanceAppWidget
 * through the home_widget plugin's Glance receiver base class.
 */
package com.zalnorel.app.glance

import es.antonborri.home_widget.HomeWidgetGlanceWidgetReceiver

class PtGoldPriceWidgetReceiver : HomeWidgetGlanceWidgetReceiver<PtGoldPriceWidgetGlanceAppWidget>() {
    /**
     * The widget this receiver serves, created once per receiver instance.
     */
    override val glanceAppWidget: PtGoldPriceWidgetGlanceAppWidget = PtGoldPriceWidgetGlanceAppWidget()
}

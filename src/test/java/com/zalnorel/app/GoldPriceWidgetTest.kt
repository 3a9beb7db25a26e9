package com.zalnorel.app

import com.zalnorel.app.glance.GoldPriceWidgetReceiver
import es.antonborri.home_widget.HomeWidgetPlugin
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoldPriceWidgetTest {
    @Test
    fun memberSeesThePriceWithTwoDecimals() {
        val context = Launcher.boot()
        HomeWidgetPlugin.getData(context).edit()
            .putBoolean("isLoggedIn", true).putBoolean("enabled", true)
            .putString("goldPrice", "612.5").putString("updateTime", "12-16 10:00").commit()

        val texts = Launcher.texts(context, Launcher.place(context, GoldPriceWidgetReceiver::class.java))

        assertTrue(texts.toString(), texts.containsAll(listOf("黄金价格", "612.50", "12-16 10:00")))
    }
}

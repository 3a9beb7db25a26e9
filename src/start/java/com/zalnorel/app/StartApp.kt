/*
 * A single runnable test that plays the whole start, in an order that matters: boot runs before
 * the Activity so its enqueue finds WorkManager, and data is committed before placing so each
 * widget's first draw reads it. It asserts nothing, and its result is the printed texts.
 */
package com.zalnorel.app

import com.zalnorel.app.glance.AgGoldPriceWidgetReceiver
import com.zalnorel.app.glance.GoldPriceWidgetReceiver
import com.zalnorel.app.glance.GoldStatisticsWidgetReceiver
import com.zalnorel.app.glance.PtGoldPriceWidgetReceiver
import es.antonborri.home_widget.HomeWidgetPlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start under Robolectric, the host (README: the start command): it opens MainActivity,
 * writes sample data into the plugin's preferences as the app's other side does, places the four
 * widgets as a launcher does and prints what each shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // WorkManager has to exist before MainActivity's onCreate enqueues the periodic refresh.
        val context = Launcher.boot()
        // setup drives onCreate, which schedules the refresh and warms up the vivo token.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // These are logged-in member values for the statistics book plus gold, pt and ag prices,
        // where pt and ag are JSON strings. commit writes them synchronously before any widget is
        // placed.
        HomeWidgetPlugin.getData(context).edit()
            .putBoolean("isLoggedIn", true)
            .putBoolean("enabled", true)
            .putString("token", "sample-token")
            .putString("currentGoldBook", """{"name": "日常攒金", "type": 0}""")
            .putString("totalWeight", "128.50")
            .putString("totalPurchasePrice", "70230.00")
            .putString("estimatedValue", "78641.25")
            .putString("estimatedProfit", "+8411.25")
            .putString("goldPrice", "612.5")
            .putString("updateTime", "12-16 10:00")
            .putString("ptPriceData", """{"goldPrice": "241.3", "updateTime": "12-16 10:00"}""")
            .putString("agPriceData", """{"goldPrice": "7.86", "updateTime": "12-16 10:00"}""")
            .commit()
        // Each receiver gets a fresh id, with the statistics widget first.
        for (receiver in listOf(
            GoldStatisticsWidgetReceiver::class.java, GoldPriceWidgetReceiver::class.java,
            PtGoldPriceWidgetReceiver::class.java, AgGoldPriceWidgetReceiver::class.java
        )) {
            // texts waits for a non-empty draw and prints whatever it last saw, even an empty list
            // on timeout.
            println("${receiver.simpleName}: ${Launcher.texts(context, Launcher.place(context, receiver))}")
        }
    }
}

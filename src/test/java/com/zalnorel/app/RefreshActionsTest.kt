/*
 * Tests the three manual refresh actions against a local PriceServer. Each test clears the
 * plugin's preferences and stores a member with a token and an old price of 100 for every kind. It
 * then places a widget, waits for its first draw, and runs the kind's action off the main thread
 * while the looper advances. The checks cover the stored price, the per-kind PriceIsRefreshing
 * flag, the redraw, the request count and the throttle stamp in PriceLastManualRefreshAt.
 */
package com.zalnorel.app

import android.content.Context
import android.content.SharedPreferences
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.ActionCallback
import com.zalnorel.app.glance.AgGoldPriceWidgetReceiver
import com.zalnorel.app.glance.GoldPriceWidgetReceiver
import com.zalnorel.app.glance.PtGoldPriceWidgetReceiver
import com.zalnorel.app.glance.RefreshAgGoldPriceAction
import com.zalnorel.app.glance.RefreshGoldPriceAction
import com.zalnorel.app.glance.RefreshPtGoldPriceAction
import com.zalnorel.server.PriceServer
import es.antonborri.home_widget.HomeWidgetPlugin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RefreshActionsTest {
    /** One price widget: its metal on the server, its receiver, its action and its stored keys. */
    private class Kind(val metal: String, val receiver: Class<*>, val action: ActionCallback, val prefix: String) {
        /**
         * Gold keeps its price under a flat key. pt and ag keep a JSON object under
         * <metal>PriceData, and the price is its goldPrice field.
         */
        fun price(prefs: SharedPreferences): String? = when (metal) {
            "gold" -> prefs.getString("goldPrice", null)
            else -> prefs.getString("${metal}PriceData", null)?.let { JSONObject(it).optString("goldPrice") }
        }

        /**
         * Writes 100 with the update time "old", in the same layout that price reads.
         */
        fun storeOldPrice(editor: SharedPreferences.Editor): SharedPreferences.Editor = when (metal) {
            "gold" -> editor.putString("goldPrice", "100").putString("updateTime", "old")
            else -> editor.putString("${metal}PriceData", """{"goldPrice": "100", "updateTime": "old"}""")
        }
    }

    /**
     * prefix differs from metal for pt and ag: the flag and throttle keys begin with ptGold and
     * agGold.
     */
    private val kinds = listOf(
        Kind("gold", GoldPriceWidgetReceiver::class.java, RefreshGoldPriceAction(), "gold"),
        Kind("pt", PtGoldPriceWidgetReceiver::class.java, RefreshPtGoldPriceAction(), "ptGold"),
        Kind("ag", AgGoldPriceWidgetReceiver::class.java, RefreshAgGoldPriceAction(), "agGold")
    )
    private val context: Context = Launcher.boot()
    private val prefs = HomeWidgetPlugin.getData(context)
    private val server = PriceServer(setOf("known")).apply {
        serveApp()
        // Each metal gets a distinct price so the redraws can be told apart: 650.50, 250.25 and
        // 8.10.
        prices["gold"] = "650.5" to "12-16 11:00"
        prices["pt"] = "250.25" to "12-16 11:01"
        prices["ag"] = "8.1" to "12-16 11:02"
    }

    @After
    fun stopServer() = server.close()

    private fun member(token: String) {
        // clear drops flags and throttle stamps left by an earlier call in the same test.
        val editor = prefs.edit().clear().putBoolean("isLoggedIn", true).putBoolean("enabled", true)
            .putString("token", token)
        kinds.forEach { it.storeOldPrice(editor) }
        editor.commit()
    }

    /** Taps the refresh of a drawn widget of [kind]: runs its action as Glance does. */
    private fun tap(kind: Kind, widgetId: Int) {
        // Waits for the first draw, so the action acts on a widget that is already shown.
        Launcher.texts(context, widgetId)
        // Maps the AppWidget id to the GlanceId that the action receives.
        val glanceId = GlanceAppWidgetManager(context).getGlanceIdBy(widgetId)
        whileIdling { kind.action.onAction(context, glanceId, actionParametersOf()) }
    }

    @Test
    fun tapStoresTheNewPriceAndRedrawsTheWidget() {
        member("known")
        // One widget per kind, each paired with its expected two-decimal text.
        for ((kind, shown) in kinds.zip(listOf("650.50", "250.25", "8.10"))) {
            val id = Launcher.place(context, kind.receiver)
            // Before the tap, the stored 100 shows as 100.00.
            assertTrue(Launcher.texts(context, id).contains("100.00"))

            tap(kind, id)

            // The stored price becomes the server's raw string, such as 650.5, not 650.50.
            assertEquals(server.prices[kind.metal]!!.first, kind.price(prefs))
            // The default is true, so this passes only if a false was stored and the flag has been
            // cleared.
            assertFalse(prefs.getBoolean("${kind.prefix}PriceIsRefreshing", true))
            // Waits for the redraw that shows the new price and the server's update time.
            assertTrue(kind.metal, Launcher.texts(context, id, shown).containsAll(listOf(shown, server.prices[kind.metal]!!.second)))
        }
    }

    @Test
    fun failedRequestKeepsTheOldPriceAndClearsTheFlag() {
        // The server was not built with this token, so each kind's single request fails.
        member("unknown")
        for (kind in kinds) {
            tap(kind, Launcher.place(context, kind.receiver))
            assertEquals(1, server.requestCount(kind.metal))
            assertEquals("100", kind.price(prefs))
            assertFalse(prefs.getBoolean("${kind.prefix}PriceIsRefreshing", true))
        }

        // With the server closed, the request cannot connect, yet the old price and a cleared flag
        // must still result.
        server.close()
        // Storing the member again resets prices and flags between the two rounds.
        member("known")
        for (kind in kinds) {
            tap(kind, Launcher.place(context, kind.receiver))
            assertEquals("100", kind.price(prefs))
            assertFalse(prefs.getBoolean("${kind.prefix}PriceIsRefreshing", true))
        }
    }

    @Test
    fun blankTokenSendsNoRequestAndClearsTheFlag() {
        // A blank token sends no request.
        member(" ")
        for (kind in kinds) {
            // The flag is set beforehand, showing that the action clears it even without a
            // request.
            prefs.edit().putBoolean("${kind.prefix}PriceIsRefreshing", true).commit()
            tap(kind, Launcher.place(context, kind.receiver))
            assertEquals(0, server.requestCount(kind.metal))
            assertFalse(prefs.getBoolean("${kind.prefix}PriceIsRefreshing", true))
        }
    }

    @Test
    fun tapsWithinTheThrottleOrDuringARefreshSendNoRequest() {
        member("known")
        for (kind in kinds) {
            val id = Launcher.place(context, kind.receiver)
            // The last tap 5 s ago: within the 10 s throttle.
            prefs.edit().putString("${kind.prefix}PriceLastManualRefreshAt", (System.currentTimeMillis() - 5_000).toString()).commit()
            // The throttle denies this tap, and no request is sent.
            tap(kind, id)
            // A refresh that started 15 s ago is still running: past the throttle, within 20 s.
            prefs.edit().putBoolean("${kind.prefix}PriceIsRefreshing", true)
                .putString("${kind.prefix}PriceLastManualRefreshAt", (System.currentTimeMillis() - 15_000).toString()).commit()
            // This tap is denied too, because the flag is set and the stamp is under 20 s old.
            tap(kind, id)

            // Neither tap reached the server, and the price stays at 100.
            assertEquals(0, server.requestCount(kind.metal))
            assertEquals("100", kind.price(prefs))
        }
    }
}

/*
 * Refreshes the gold price shown by the home-screen widget, either when the user taps a widget or
 * in an automatic pass over every placed widget. Both paths read the HomeWidgetPlugin shared
 * preferences and skip while a manual refresh is still in flight. They then POST the stored token
 * through fetchGoldPrice and, on success, store the price, its update time and the local fetch
 * time before redrawing. The goldPriceIsRefreshing flag and the goldPriceLastManualRefreshAt
 * timestamp are the shared state that keeps the two paths from overlapping. onAction sets both
 * before its request and clears the flag after it.
 */
package com.zalnorel.app.glance

import android.content.Context
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.ActionCallback
import es.antonborri.home_widget.HomeWidgetPlugin
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class RefreshGoldPriceAction : ActionCallback {

    companion object {
        /**
         * A refreshing flag older than this many milliseconds counts as stale, so a refresh that
         * never cleared it cannot block later refreshes for good; a flag stamped at 1000 blocks
         * only until 21000.
         */
        private const val REFRESH_TIMEOUT_MS = 20000L
        /**
         * Minimum gap between manual taps, measured from the stored manual timestamp, which
         * onAction rewrites when its request ends.
         */
        private const val THROTTLE_MS = 10000L
        private const val REFRESH_URL = "https://widget-api.example/api/public/widget/gold-price"

        /**
         * Redraws every placed instance of the widget and is not throttled; it yields only to a
         * manual refresh still inside the timeout. On any failure it returns without writing
         * preferences, so an existing flag stays as it is.
         */
        suspend fun autoRefreshAll(context: Context) {
            val preferences = HomeWidgetPlugin.getData(context)
            val now = System.currentTimeMillis()
            val lastManual = preferences.getString("goldPriceLastManualRefreshAt", "0")?.toLongOrNull() ?: 0L
            val isRefreshing = preferences.getBoolean("goldPriceIsRefreshing", false)

            // With the flag set, lastManual 1000 and now 15000, 14000 < 20000, so the pass is
            // skipped; at now 25000 the flag is ignored as stale.
            if (isRefreshing && lastManual > 0 && now - lastManual < REFRESH_TIMEOUT_MS) {
                Log.d("GoldWidgetAuto", "skip because refreshing, lastManual=$lastManual")
                return
            }

            val token = preferences.getString("token", null)
            if (token.isNullOrBlank()) {
                Log.d("GoldWidgetAuto", "skip because token empty")
                return
            }

            Log.d("GoldWidgetAuto", "request start")
            val result = fetchGoldPrice(token)
            if (result == null) {
                Log.e("GoldWidgetAuto", "request failed")
                return
            }

            // commit writes synchronously, so the values are stored before the widgets are redrawn
            // below; goldPriceLastUpdateTime is the time taken before the request, not when the
            // response arrived.
            preferences.edit()
                .putString("goldPrice", result.first)
                .putString("updateTime", result.second)
                .putString("goldPriceLastUpdateTime", now.toString())
                .putBoolean("goldPriceIsRefreshing", false)
                .commit()

            Log.d("GoldWidgetAuto", "request success, lastUpdate=$now")

            val widget = GoldPriceWidgetGlanceAppWidget()
            val mgr = GlanceAppWidgetManager(context)
            val ids = mgr.getGlanceIds(GoldPriceWidgetGlanceAppWidget::class.java)
            ids.forEach { id -> widget.update(context, id) }
        }

        /**
         * Returns price and update time, or null for a non-2xx status, a code other than 0, a
         * missing data object, a blank field or any exception; the connection is closed in every
         * case.
         */
        private suspend fun fetchGoldPrice(token: String): Pair<String, String>? = withContext(Dispatchers.IO) {
            // If a JVM system property of this name is set, it replaces the default endpoint.
            val url = URL(System.getProperty("zalnorel.goldPriceUrl", REFRESH_URL))
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15000
                readTimeout = 15000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            try {
                OutputStreamWriter(conn.outputStream).use { writer ->
                    writer.write(JSONObject().put("token", token).toString())
                    writer.flush()
                }
                val status = conn.responseCode
                if (status !in 200..299) return@withContext null
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(body)
                val code = json.optInt("code", -1)
                if (code != 0) return@withContext null
                val data = json.optJSONObject("data") ?: return@withContext null
                val goldPrice = data.optString("goldPrice")
                val updateTime = data.optString("updateTime")
                // optString yields an empty string for a missing key, so this blank check also
                // rejects absent fields.
                if (goldPrice.isNotBlank() && updateTime.isNotBlank()) {
                    Pair(goldPrice, updateTime)
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            } finally {
                conn.disconnect()
            }
        }
    }

    /**
     * Manual refresh that redraws only the tapped widget.
     */
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters
    ) {
        val preferences = HomeWidgetPlugin.getData(context)
        val now = System.currentTimeMillis()
        val lastManual = preferences.getString("goldPriceLastManualRefreshAt", "0")?.toLongOrNull() ?: 0L
        val isRefreshing = preferences.getBoolean("goldPriceIsRefreshing", false)

        if (isRefreshing && lastManual > 0 && now - lastManual < REFRESH_TIMEOUT_MS) {
            return
        }
        // Throttle example: lastManual 1000 and now 8000 give 7000 < 10000, so the tap is ignored
        // even when no refresh is running.
        if (lastManual > 0 && now - lastManual < THROTTLE_MS) {
            return
        }

        val token = preferences.getString("token", null)
        if (token.isNullOrBlank()) {
            // Without a token the flag is cleared and the widget redrawn, so no stale refreshing
            // state is left behind.
            preferences.edit()
                .putBoolean("goldPriceIsRefreshing", false)
                .commit()
            GoldPriceWidgetGlanceAppWidget().update(context, glanceId)
            return
        }

        // Marks the refresh as in flight and stamps its start before the request, so a second tap
        // or an automatic pass in the meantime is stopped by the checks above.
        preferences.edit()
            .putBoolean("goldPriceIsRefreshing", true)
            .putString("goldPriceLastManualRefreshAt", now.toString())
            .commit()
        GoldPriceWidgetGlanceAppWidget().update(context, glanceId)

        val result = fetchGoldPrice(token)

        // The flag is cleared and the timestamp rewritten whether or not the fetch worked; on
        // failure the previous price and times are kept.
        val edit = preferences.edit()
        if (result != null) {
            edit.putString("goldPrice", result.first)
                .putString("updateTime", result.second)
                .putString("goldPriceLastUpdateTime", now.toString())
        }
        edit.putBoolean("goldPriceIsRefreshing", false)
            .putString("goldPriceLastManualRefreshAt", now.toString())
            .commit()
        GoldPriceWidgetGlanceAppWidget().update(context, glanceId)
    }

}

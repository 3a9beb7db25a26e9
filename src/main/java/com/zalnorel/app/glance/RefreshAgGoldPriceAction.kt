/*
 * Refreshes a home-screen widget's price data by POSTing a stored token to an HTTP endpoint and
 * saving the response's data object into the preferences returned by HomeWidgetPlugin. A tap runs
 * onAction: it throttles, sets a refreshing flag, redraws that widget, fetches, then clears the
 * flag and redraws again. autoRefreshAll does the same fetch without the throttle and redraws
 * every instance. Both paths share the keys for the flag, the last manual refresh time, the last
 * update time and the payload, and keep old data when a request fails.
 */
package com.zalnorel.app.glance

import android.content.Context
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.ActionCallback
import es.antonborri.home_widget.HomeWidgetPlugin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

class RefreshAgGoldPriceAction : ActionCallback {

    companion object {
        private const val REFRESH_URL = "https://widget-host.example/api/public/widget/ag-price"
        /**
         * Bounds how long a set refreshing flag blocks new refreshes; a flag older than 20 s is
         * ignored, so one that was never cleared cannot block refreshes forever.
         */
        private const val REFRESH_TIMEOUT_MS = 20_000L
        // 防抖窗口：用户触发后，至少 10s 不允许再次触发
        private const val THROTTLE_MS = 10_000L

        suspend fun autoRefreshAll(context: Context) {
            val prefs = HomeWidgetPlugin.getData(context)
            val now = System.currentTimeMillis()

            // Stored as a string; a missing or unparsable value becomes 0, which turns off the
            // time checks below.
            val lastManual = prefs.getString("agGoldPriceLastManualRefreshAt", "0")?.toLongOrNull() ?: 0L
            val isRefreshing = prefs.getBoolean("agGoldPriceIsRefreshing", false)
            // Skips only while a flagged refresh started under 20 s ago, e.g. started at 1000, now
            // 15000: 14000 < 20000, so skip.
            if (isRefreshing && lastManual > 0 && now - lastManual < REFRESH_TIMEOUT_MS) {
                Log.d("AgWidgetAuto", "skip because refreshing, lastManual=$lastManual")
                return
            }

            val token = prefs.getString("token", null)
            if (token.isNullOrBlank()) {
                Log.d("AgWidgetAuto", "skip because token empty")
                return
            }

            Log.d("AgWidgetAuto", "request start")
            val result = fetchPrice(token)
            if (result == null) {
                // 保留旧数据展示，不清空
                Log.e("AgWidgetAuto", "request failed")
                return
            }

            // commit writes synchronously, so the redraws below read the new values; the flag is
            // cleared here too, which also ends an overlapping manual refresh.
            prefs.edit()
                .putString("agPriceData", result)
                .putString("agGoldPriceLastUpdateTime", now.toString())
                .putBoolean("agGoldPriceIsRefreshing", false)
                .commit()
            Log.d("AgWidgetAuto", "request success, lastUpdate=$now")

            // 自动刷新触发所有组件更新
            val widget = AgGoldPriceWidgetGlanceAppWidget()
            val appWidgetManager = GlanceAppWidgetManager(context)
            // Redraws every placed instance, not only one glanceId.
            val glanceIds = appWidgetManager.getGlanceIds(AgGoldPriceWidgetGlanceAppWidget::class.java)
            for (glanceId in glanceIds) {
                widget.update(context, glanceId)
            }
        }

        private suspend fun fetchPrice(token: String): String? = withContext(Dispatchers.IO) {
            // A system property, when set, replaces the default endpoint.
            val connection = URL(System.getProperty("zalnorel.agPriceUrl", REFRESH_URL)).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            try {
                val body = JSONObject().put("token", token).toString()
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(body)
                    writer.flush()
                }

                // A non-2xx status, a code other than 0 (missing counts as -1), a missing data
                // object or any exception gives null; otherwise the data object is returned
                // re-serialized as a string.
                if (connection.responseCode in 200..299) {
                    val responseText =
                        BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
                    val json = JSONObject(responseText)
                    if (json.optInt("code", -1) == 0) {
                        json.optJSONObject("data")?.toString()
                    } else null
                } else null
            } catch (e: Exception) {
                null
            } finally {
                // Runs on every path, including the null results.
                connection.disconnect()
            }
        }
    }

    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters
    ) {
        val prefs = HomeWidgetPlugin.getData(context)
        val now = System.currentTimeMillis()

        // 1. 点击防抖：如果上次手动刷新到现在没超过 THROTTLE_MS，直接返回
        val lastManual = prefs.getString("agGoldPriceLastManualRefreshAt", "0")?.toLongOrNull() ?: 0L
        val isRefreshing = prefs.getBoolean("agGoldPriceIsRefreshing", false)
        // Same in-flight guard as autoRefreshAll.
        if (isRefreshing && lastManual > 0 && now - lastManual < REFRESH_TIMEOUT_MS) {
            return
        }
        // Click throttle, e.g. a tap 5000 ms after the last one: 5000 < 10000, so ignored.
        if (lastManual > 0 && now - lastManual < THROTTLE_MS) {
            return
        }

        // 2. 读取本地 Token，为空则复位刷新状态并更新组件后返回（不请求，不污染数据）
        val token = prefs.getString("token", null)
        if (token.isNullOrBlank()) {
            // Clears any stale flag and redraws without sending a request.
            prefs.edit().putBoolean("agGoldPriceIsRefreshing", false).commit()
            AgGoldPriceWidgetGlanceAppWidget().update(context, glanceId)
            return
        }

        // 3. 进入刷新中
        prefs.edit()
            .putBoolean("agGoldPriceIsRefreshing", true)
            .putString("agGoldPriceLastManualRefreshAt", now.toString())
            .commit()
        // Redraws while the flag is set, before the blocking fetch.
        AgGoldPriceWidgetGlanceAppWidget().update(context, glanceId)

        // 4. 发起请求
        val result = fetchPrice(token)

        // 5. 成功更新数据；失败保留旧数据
        val editor = prefs.edit()
        if (result != null) {
            editor.putString("agPriceData", result)
                  .putString("agGoldPriceLastUpdateTime", now.toString())
        }
        // Runs on success and failure; on failure agPriceData and the update time keep their old
        // values, and the timestamp is rewritten with the same tap time.
        editor.putBoolean("agGoldPriceIsRefreshing", false)
              .putString("agGoldPriceLastManualRefreshAt", now.toString())
              .commit()
        AgGoldPriceWidgetGlanceAppWidget().update(context, glanceId)
    }


}

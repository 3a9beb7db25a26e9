/*
 * Refreshes the platinum price shown by the Glance home-screen widget. It reads and writes shared
 * home_widget preferences, and the widget rerenders from those values. A tap runs onAction on one
 * widget instance. autoRefreshAll refreshes every instance. Both paths use fetchPrice for the
 * network call. The manual path sets an is-refreshing flag and a start timestamp before the
 * request, and each later trigger checks these to skip or throttle.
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

/**
 * 铂金价格小组件 Glance 刷新逻辑
 *
 * 负责：
 * 1. 发起真实 HTTP 刷新请求
 * 2. 刷新前本地写 isRefreshing=true，并进行防抖
 * 3. 请求结束后写回真实数据和刷新时间
 * 4. 提供 autoRefreshAll() 复用同一套请求逻辑，用于自动刷新
 */
class RefreshPtGoldPriceAction : ActionCallback {

    companion object {
        private const val REFRESH_URL =
            "https://gold-hub.example/api/public/widget/pt-price"
        /**
         * A set refreshing flag counts only within this window from the stored start time, so a
         * flag left behind by a stopped refresh stops blocking after 20 s.
         */
        private const val REFRESH_TIMEOUT_MS = 20_000L
        private const val THROTTLE_MS = 10_000L

        // 自动刷新所有小组件
        suspend fun autoRefreshAll(context: Context) {
            val prefs = HomeWidgetPlugin.getData(context)
            val now = System.currentTimeMillis()
            // The timestamp is stored as a string; a missing or unparsable value becomes 0, which
            // turns off both time checks.
            val lastManualRefreshAt = prefs.getString("ptGoldPriceLastManualRefreshAt", "0")
                ?.toLongOrNull() ?: 0L

            val isRefreshing = prefs.getBoolean("ptGoldPriceIsRefreshing", false)
            // Example: flag true and stamp 8 s old gives a skip; flag true and stamp 25 s old lets
            // the automatic refresh proceed.
            if (isRefreshing && lastManualRefreshAt > 0 && now - lastManualRefreshAt < REFRESH_TIMEOUT_MS) {
                Log.d("PtWidgetAuto", "skip because refreshing, lastManual=$lastManualRefreshAt")
                return
            }

            val token = prefs.getString("token", null)
            if (token.isNullOrBlank()) {
                Log.d("PtWidgetAuto", "skip because token empty")
                return
            }

            Log.d("PtWidgetAuto", "request start")
            // This path never sets the flag to true, so on failure it returns with the stored data
            // and flag unchanged.
            val body = fetchPrice(token)
            if (body == null) {
                Log.e("PtWidgetAuto", "request failed")
                return
            }

            // 写数据到 SharedPreferences
            prefs.edit()
                .putString("ptPriceData", body)
                .putString("ptGoldPriceLastUpdateTime", now.toString())
                .putBoolean("ptGoldPriceIsRefreshing", false)
                .commit()
            Log.d("PtWidgetAuto", "request success, lastUpdate=$now")

            // 获取所有 Glance ID 并刷新
            val widget = PtGoldPriceWidgetGlanceAppWidget()
            val manager = GlanceAppWidgetManager(context)
            // Every placed instance is rerendered, unlike onAction, which updates only the tapped
            // one.
            val glanceIds = manager.getGlanceIds(PtGoldPriceWidgetGlanceAppWidget::class.java)
            for (id in glanceIds) {
                widget.update(context, id)
            }
        }

        private suspend fun fetchPrice(token: String): String? = withContext(Dispatchers.IO) {
            // A JVM system property, if set, replaces the default endpoint; the token is sent as a
            // JSON POST body.
            val conn = (URL(System.getProperty("zalnorel.ptPriceUrl", REFRESH_URL)).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15000
                readTimeout = 15000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            try {
                OutputStreamWriter(conn.outputStream).use {
                    it.write(JSONObject().put("token", token).toString())
                    it.flush()
                }
                val code = conn.responseCode
                if (code in 200..299) {
                    val resp = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(resp)
                    // The result is non-null only for a 2xx status whose JSON has code 0 and an
                    // object under data. That object is re-serialized and stored as is.
                    if (json.optInt("code", -1) == 0) {
                        return@withContext json.optJSONObject("data")?.toString()
                    }
                }
                return@withContext null
            } catch (e: Exception) {
                // 网络或解析异常均视为请求失败
                return@withContext null
            } finally {
                // Runs on every exit path, including the early returns inside try.
                conn.disconnect()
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

        // 1. 判断是否在刷新中：检查 lastManualRefreshAt 是否超过超时时间
        val lastManualRefreshAt = prefs.getString("ptGoldPriceLastManualRefreshAt", "0")
            ?.toLongOrNull() ?: 0L
        val isRefreshing = prefs.getBoolean("ptGoldPriceIsRefreshing", false)
        if (isRefreshing && lastManualRefreshAt > 0 && now - lastManualRefreshAt < REFRESH_TIMEOUT_MS) {
            return
        }

        // 2. 防抖
        if (lastManualRefreshAt > 0 && now - lastManualRefreshAt < THROTTLE_MS) {
            return
        }

        // 3. token 不存在提前终止
        val token = prefs.getString("token", null)
        if (token.isNullOrBlank()) {
            Log.d("PtWidgetManual", "skip because token empty")
            // Clears any leftover flag so the widget does not stay in the refreshing state.
            prefs.edit().putBoolean("ptGoldPriceIsRefreshing", false).commit()
            // 即使放弃刷新，也更新一次 widget 以去掉"正在刷新"状态
            PtGoldPriceWidgetGlanceAppWidget().update(context, glanceId)
            return
        }

        // 4. 同步写本地刷新中状态
        prefs.edit()
            .putBoolean("ptGoldPriceIsRefreshing", true)
            .putString("ptGoldPriceLastManualRefreshAt", now.toString())
            .commit()

        // 5. 更新 widget 以显示"正在更新"
        PtGoldPriceWidgetGlanceAppWidget().update(context, glanceId)

        // 6. 真实 HTTP 请求
        Log.d("PtWidgetManual", "request start")
        val body = fetchPrice(token)
        if (body != null) {
            // 成功：写数据 + 成功时间，清除刷新中状态
            prefs.edit()
                .putString("ptPriceData", body)
                .putString("ptGoldPriceLastUpdateTime", now.toString())
                .putBoolean("ptGoldPriceIsRefreshing", false)
                .putString("ptGoldPriceLastManualRefreshAt", now.toString())
                .commit()
            Log.d("PtWidgetManual", "request success, lastUpdate=$now")
        } else {
            // 失败：保留旧数据，只清除刷新中状态
            Log.e("PtWidgetManual", "request failed")
            // The old ptPriceData stays, so the widget keeps its last good price.
            prefs.edit()
                .putBoolean("ptGoldPriceIsRefreshing", false)
                .putString("ptGoldPriceLastManualRefreshAt", now.toString())
                .commit()
        }

        // 7. 再次更新 widget
        PtGoldPriceWidgetGlanceAppWidget().update(context, glanceId)
    }
}

/*
 * Keeps home-screen price widgets up to date by running in the background through WorkManager. The
 * companion's enqueue schedules one named periodic job that only runs with a network connection.
 * Each run asks Glance which of the three widget types have placed instances and calls
 * autoRefreshAll only for those types. Every path returns success, so WorkManager never retries a
 * run early.
 */
package com.zalnorel.app.glance

import android.content.Context
import android.util.Log
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class PriceWidgetsRefreshWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        return try {
            val manager = GlanceAppWidgetManager(applicationContext)
            // getGlanceIds lists the placed instances of one widget class, and an empty list means
            // none is on any home screen.
            val hasGold = manager.getGlanceIds(GoldPriceWidgetGlanceAppWidget::class.java).isNotEmpty()
            val hasPt = manager.getGlanceIds(PtGoldPriceWidgetGlanceAppWidget::class.java).isNotEmpty()
            val hasAg = manager.getGlanceIds(AgGoldPriceWidgetGlanceAppWidget::class.java).isNotEmpty()

            Log.d("PriceWidgetWorker", "start, gold=$hasGold, pt=$hasPt, ag=$hasAg")

            // With no widgets placed, the run ends before any refresh call, but the periodic
            // schedule stays in place.
            if (!hasGold && !hasPt && !hasAg) {
                Log.d("PriceWidgetWorker", "skip: no price widgets installed")
                return Result.success()
            }

            // The types refresh one after another, so an exception in one skips the ones after it
            // and goes to the catch.
            if (hasGold) RefreshGoldPriceAction.autoRefreshAll(applicationContext)
            if (hasPt) RefreshPtGoldPriceAction.autoRefreshAll(applicationContext)
            if (hasAg) RefreshAgGoldPriceAction.autoRefreshAll(applicationContext)

            Log.d("PriceWidgetWorker", "finish")
            Result.success()
        } catch (e: Exception) {
            // Failures are logged and the run is still reported as successful.
            Log.e("PriceWidgetWorker", "failed", e)
            Result.success()
        }
    }

    companion object {
        fun enqueue(context: Context) {
            // Fifteen minutes is WorkManager's minimum periodic interval, and the CONNECTED
            // constraint holds runs back until a network is available.
            val request = PeriodicWorkRequestBuilder<PriceWidgetsRefreshWorker>(
                repeatInterval = 15,
                repeatIntervalTimeUnit = TimeUnit.MINUTES
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()

            // KEEP with this fixed name means repeated enqueue calls leave an existing schedule
            // and its timing unchanged instead of replacing it.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "price_widgets_periodic_refresh",
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }
    }
}

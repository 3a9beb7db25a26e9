/*
 * Runs on every creation of the launcher Activity, re-creations included, so both start-up calls
 * repeat; the refresh test expects the enqueue to keep one periodic job across such repeats.
 */
package com.zalnorel.app

import android.app.Activity
import android.os.Bundle
import com.zalnorel.app.glance.PriceWidgetsRefreshWorker

/**
 * The launcher Activity that every widget tap opens. Its start schedules the price widgets'
 * periodic refresh and warms up the vivo push token.
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PriceWidgetsRefreshWorker.enqueue(this)
        VivoPushTokenProvider.warmUp(this)
    }
}

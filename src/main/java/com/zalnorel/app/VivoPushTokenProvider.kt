/*
 * Obtains the vivo push registration id, either from the shared cache or by driving the vivo
 * PushClient, and reports it through callbacks posted on the main thread. getRegId registers a
 * one-shot completion in pendingCompletions, turns push on, queries the id immediately, and then
 * polls the cache every 1.5 s until a 45 s deadline. Every id that arrives, whether from the
 * receiver or from a query listener, goes through onRegIdReceived, which caches it and drains
 * pendingCompletions. warmUp issues a single query and does not wait for the result.
 */
package com.zalnorel.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient
import com.vivo.push.PushConfig
import com.vivo.push.listener.IPushQueryActionListener
import java.util.concurrent.atomic.AtomicBoolean

object VivoPushTokenProvider {
    private const val TAG = "VivoPushTokenProvider"

    private const val TOKEN_TIMEOUT_MS = 45_000L
    private const val TOKEN_POLL_INTERVAL_MS = 1_500L

    /**
     * Every completion and every poll step is posted through this handler, so results always reach
     * callers on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds completions that are waiting for an id. It is guarded by synchronizing on the list
     * itself and is emptied each time an id arrives.
     */
    private val pendingCompletions = mutableListOf<(String?) -> Unit>()
    /**
     * Ignores repeat warmUp calls while one is queued. The finally block resets it once the query
     * has been issued or has failed.
     */
    @Volatile
    private var isWarmingUp = false

    fun onRegIdReceived(context: Context, regId: String?) {
        val cleanRegId = regId?.trim()?.takeIf { it.isNotEmpty() } ?: return
        PushTokenCache.save(context.applicationContext, PushTokenCache.VIVO_TOKEN_KEY, cleanRegId)
        // The list is copied and cleared under the lock, so completions added afterwards stay
        // queued for the next id. The completions themselves run outside the lock.
        val completions = synchronized(pendingCompletions) {
            pendingCompletions.toList().also { pendingCompletions.clear() }
        }
        completions.forEach { completion ->
            mainHandler.post { completion(cleanRegId) }
        }
    }

    fun warmUp(context: Context) {
        if (isWarmingUp) return
        isWarmingUp = true
        mainHandler.post {
            val appContext = context.applicationContext
            try {
                val pushClient = preparePushClient(appContext) ?: return@post
                queryRegId(appContext, pushClient)
            } catch (t: Throwable) {
                Log.w(TAG, "vivo push warmUp exception", t)
            } finally {
                isWarmingUp = false
            }
        }
    }

    fun getRegId(context: Context, onComplete: (String?) -> Unit) {
        // A cached id answers at once. The answer is still posted, so onComplete never runs
        // synchronously inside this call.
        val cachedRegId = PushTokenCache.get(context, PushTokenCache.VIVO_TOKEN_KEY)
        if (cachedRegId != null) {
            mainHandler.post { onComplete(cachedRegId) }
            return
        }

        val appContext = context.applicationContext
        val completed = AtomicBoolean(false)
        var pushClient: PushClient? = null
        try {
            pushClient = preparePushClient(appContext)
        } catch (t: Throwable) {
            Log.w(TAG, "vivo push prepare exception", t)
        }

        if (pushClient == null) {
            mainHandler.post { onComplete(null) }
            return
        }

        // Delivers the result to onComplete only once, whichever path finishes first.
        lateinit var completeOnce: (String?) -> Unit
        // For example, the poll may find a cached id at 3 s while a drain from onRegIdReceived
        // also calls this function. compareAndSet lets only the first call reach onComplete. Later
        // calls still save a non-blank id.
        completeOnce = { regId ->
            val cleanRegId = regId?.trim()?.takeIf { value -> value.isNotEmpty() }
            cleanRegId?.let { PushTokenCache.save(appContext, PushTokenCache.VIVO_TOKEN_KEY, it) }
            if (completed.compareAndSet(false, true)) {
                synchronized(pendingCompletions) { pendingCompletions.remove(completeOnce) }
                mainHandler.post { onComplete(cleanRegId) }
            }
        }
        synchronized(pendingCompletions) { pendingCompletions.add(completeOnce) }

        // When notifications are disabled, the caller gets null right away. One query still runs,
        // so an id that arrives later can be cached for the next call.
        if (!NotificationManagerCompat.from(appContext).areNotificationsEnabled()) {
            queryRegId(appContext, pushClient)
            completeOnce(null)
            return
        }

        // The id is queried once now and again after turnOnPush reports back, whatever state it
        // reports.
        turnOnPush(pushClient) {
            queryRegId(appContext, pushClient)
        }
        queryRegId(appContext, pushClient)
        val deadlineAtMs = System.currentTimeMillis() + TOKEN_TIMEOUT_MS
        pollRegId(appContext, pushClient, completed, completeOnce, deadlineAtMs)
    }

    private fun preparePushClient(context: Context): PushClient? {
        val pushClient = PushClient.getInstance(context)
        pushClient.initialize(PushConfig.Builder().agreePrivacyStatement(true).build())
        // Returning null here makes getRegId answer null and makes warmUp stop without querying.
        if (!pushClient.isSupport) {
            Log.w(TAG, "vivo push is not supported on this device")
            return null
        }
        return pushClient
    }

    private fun turnOnPush(pushClient: PushClient, afterTurnOn: () -> Unit) {
        try {
            pushClient.turnOnPush(IPushActionListener { state ->
                if (state != 0) {
                    Log.w(TAG, "vivo push turnOnPush failed: state=$state")
                }
                afterTurnOn()
            })
        } catch (t: Throwable) {
            Log.w(TAG, "vivo push turnOnPush exception", t)
        }
    }

    private fun queryRegId(context: Context, pushClient: PushClient) {
        try {
            pushClient.getRegId(object : IPushQueryActionListener {
                override fun onSuccess(regId: String?) {
                    onRegIdReceived(context, regId)
                }

                override fun onFail(errorCode: Int?) {
                    Log.w(TAG, "vivo push getRegId failed: code=$errorCode")
                }
            })
        } catch (t: Throwable) {
            Log.w(TAG, "vivo push getRegId exception", t)
        }
    }

    private fun pollRegId(
        context: Context,
        pushClient: PushClient,
        completed: AtomicBoolean,
        completeOnce: (String?) -> Unit,
        deadlineAtMs: Long
    ) {
        // Stops rescheduling as soon as any path has completed.
        if (completed.get()) return

        PushTokenCache.get(context, PushTokenCache.VIVO_TOKEN_KEY)?.let { regId ->
            completeOnce(regId)
            return
        }

        // With a 1.5 s interval and a 45 s timeout, roughly 30 polls run before null is delivered.
        if (System.currentTimeMillis() >= deadlineAtMs) {
            completeOnce(null)
            return
        }

        queryRegId(context, pushClient)
        mainHandler.postDelayed(
            { pollRegId(context, pushClient, completed, completeOnce, deadlineAtMs) },
            TOKEN_POLL_INTERVAL_MS
        )
    }
}

/*
 * Tests the push-token side of the app: how the Xiaomi and Meizu receivers cache register results
 * and how PushTokenCache treats blanks. It follows VivoPushTokenProvider through a cached id, a
 * pushed id, a fresh registration and disabled notifications, and checks InteractiveAction's
 * broadcast. Results land in PushTokenCache and are read back by key. Idling the main looper
 * drives the vivo callbacks, and getRegId records whether each delivery ran on the main thread.
 */
package com.zalnorel.app

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.glance.GlanceId
import androidx.glance.action.actionParametersOf
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus
import com.vivo.push.PushClient
import com.vivo.push.listener.IPushQueryActionListener
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.zalnorel.app.glance.InteractiveAction
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * The application is taken directly, since nothing here needs WorkManager.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun cached(key: String) = PushTokenCache.get(context, key)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The ids that getRegId delivers, each with whether it came on the main thread. */
    private fun getRegId(): MutableList<Pair<String?, Boolean>> {
        val delivered = mutableListOf<Pair<String?, Boolean>>()
        // The callback may come later, so callers idle the looper before reading the list.
        VivoPushTokenProvider.getRegId(context) { delivered += it to (Looper.myLooper() == Looper.getMainLooper()) }
        return delivered
    }

    /** What the push service answers for this app's reg id: the id, or null before registration. */
    private fun serviceRegId(): String? {
        var answer: String? = null
        // Queries the push client directly, bypassing the provider and its cache.
        PushClient.getInstance(context).getRegId(object : IPushQueryActionListener {
            override fun onSuccess(regId: String?) { answer = regId }
            override fun onFail(errorCode: Int?) = Unit
        })
        // Idling lets a callback posted to the main looper run before the answer is read.
        idle()
        return answer
    }

    /** Registers this app with the push service, as an earlier start would have. */
    private fun registeredBefore(): String {
        // turnOnPush registers the app, and the id it was given must then be non-null.
        PushClient.getInstance(context).turnOnPush {}
        return serviceRegId()!!
    }

    @Test
    fun xiaomiCachesTheRegIdOfASuccessfulRegisterFromEitherCallback() {
        val receiver = XiaomiPushMessageReceiver()
        // Spaces around the id are trimmed before caching.
        receiver.onReceiveRegisterResult(context, MiPushCommandMessage("register", 0L, null, listOf(" mi-1 ")))
        assertEquals("mi-1", cached(PushTokenCache.XIAOMI_TOKEN_KEY))

        // A later register through the other callback overwrites the cached id.
        receiver.onCommandResult(context, MiPushCommandMessage("register", 0L, null, listOf("mi-2")))
        assertEquals("mi-2", cached(PushTokenCache.XIAOMI_TOKEN_KEY))
    }

    @Test
    fun xiaomiCachesNothingForAFailureAnotherCommandOrABlankId() {
        val receiver = XiaomiPushMessageReceiver()
        // A non-zero result code counts as failure even when an id is present.
        receiver.onCommandResult(context, MiPushCommandMessage("register", 70000004L, "failed", listOf("mi-1")))
        // Only the register command is cached, and other commands are ignored.
        receiver.onCommandResult(context, MiPushCommandMessage("set-alias", 0L, null, listOf("mi-2")))
        receiver.onReceiveRegisterResult(context, MiPushCommandMessage("register", 0L, null, listOf("  ")))
        // A null argument list caches nothing.
        receiver.onReceiveRegisterResult(context, MiPushCommandMessage("register", 0L, null, null))
        assertNull(cached(PushTokenCache.XIAOMI_TOKEN_KEY))
    }

    @Test
    fun meizuCachesAPushIdAndNeverABlankOne() {
        val receiver = MeizuPushMessageReceiver()
        // The id is trimmed, as for Xiaomi.
        receiver.onRegisterStatus(context, RegisterStatus(pushId = " mz-1 "))
        // The blank id of a failed status leaves the earlier id in place.
        receiver.onRegisterStatus(context, RegisterStatus(pushId = "  ", code = "110002", message = "failed"))
        assertEquals("mz-1", cached(PushTokenCache.MEIZU_TOKEN_KEY))
    }

    @Test
    fun blankStoredTokenReadsAsNull() {
        PushTokenCache.save(context, PushTokenCache.VIVO_TOKEN_KEY, "   ")
        assertNull(cached(PushTokenCache.VIVO_TOKEN_KEY))
    }

    @Test
    fun vivoReceiverCachesTheIdAndWakesAWaitingCaller() {
        val delivered = getRegId()
        // The pushed id reaches the caller that has been waiting since getRegId, trimmed and on
        // the main thread.
        VivoPushMessageReceiver().onReceiveRegId(context, " vivo-pushed ")
        idle()
        assertEquals(listOf("vivo-pushed" to true), delivered)
    }

    @Test
    fun vivoAnswersACachedIdWithoutAskingThePushService() {
        // A cached id is delivered without push ever being turned on.
        PushTokenCache.save(context, PushTokenCache.VIVO_TOKEN_KEY, "vivo-cached")
        val delivered = getRegId()
        idle()
        assertEquals(listOf("vivo-cached" to true), delivered)
        // Push was never turned on: the service assigned no id.
        assertNull(serviceRegId())
    }

    @Test
    fun vivoTurnsPushOnAndDeliversTheRegisteredIdOnce() {
        val delivered = getRegId()
        idle()
        // Five more seconds of looper time let the registration finish and deliver.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        val regId = cached(PushTokenCache.VIVO_TOKEN_KEY)
        assertNotNull(regId)
        // Exactly one delivery, equal to the id now cached.
        assertEquals(listOf(regId to true), delivered)
    }

    @Test
    fun vivoWithNotificationsOffDeliversNullButCachesAHeldId() {
        val held = registeredBefore()
        // With notifications off, the provider delivers null even though an id is held.
        shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val delivered = getRegId()
        idle()
        assertEquals(listOf(null to true), delivered)
        // The held id is still written to the cache.
        assertEquals(held, cached(PushTokenCache.VIVO_TOKEN_KEY))
    }

    @Test
    fun vivoWarmUpCachesTheHeldId() {
        val held = registeredBefore()
        // warmUp takes no callback but fills the cache from the client that was registered
        // earlier.
        VivoPushTokenProvider.warmUp(context)
        idle()
        assertEquals(held, cached(PushTokenCache.VIVO_TOKEN_KEY))
    }

    @Test
    fun interactiveActionBroadcastsTheTitleClick() {
        // The action is called directly with an empty parameter set and a throwaway GlanceId.
        runBlocking { InteractiveAction().onAction(context, object : GlanceId {}, actionParametersOf()) }
        val sent = shadowOf(context as Application).broadcastIntents
        // Exactly one broadcast was sent, carrying this URI as its data.
        assertEquals(listOf("homeWidgetExample://titleClicked"), sent.map { it.data.toString() })
    }
}

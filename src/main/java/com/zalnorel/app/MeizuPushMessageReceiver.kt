/*
 * Receives Meizu push SDK callbacks and acts only on the registration result. A non-blank push id
 * is trimmed and stored in PushTokenCache under the Meizu key. A missing or blank one is logged
 * with its status code and message. The message and notification callbacks do nothing.
 */
package com.zalnorel.app

import android.content.Context
import android.util.Log
import com.meizu.cloud.pushsdk.MzPushMessageReceiver
import com.meizu.cloud.pushsdk.handler.MzPushMessage
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus

class MeizuPushMessageReceiver : MzPushMessageReceiver() {

    override fun onRegisterStatus(context: Context, registerStatus: RegisterStatus) {
        // A null, empty or whitespace-only id counts as a failed registration, so nothing is
        // written and any id cached earlier stays in place.
        val pushId = registerStatus.pushId?.trim()?.takeIf { it.isNotEmpty() }
        if (pushId == null) {
            Log.w(TAG, "Meizu push register failed: code=${registerStatus.code}, message=${registerStatus.message}")
            return
        }
        PushTokenCache.save(context.applicationContext, PushTokenCache.MEIZU_TOKEN_KEY, pushId)
        Log.i(TAG, "Meizu pushId received")
    }

    override fun onMessage(context: Context, message: String, platformExtra: String) {
        // No-op.
    }

    override fun onNotificationArrived(context: Context, mzPushMessage: MzPushMessage) {
        // No-op.
    }

    override fun onNotificationClicked(context: Context, mzPushMessage: MzPushMessage) {
        // No-op.
    }

    override fun onNotificationDeleted(context: Context, mzPushMessage: MzPushMessage) {
        // No-op.
    }

    companion object {
        private const val TAG = "MeizuPushReceiver"
    }
}

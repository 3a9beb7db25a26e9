/*
 * Handles Xiaomi push SDK callbacks and, when a register command succeeds, saves the trimmed
 * registration id to PushTokenCache under the Xiaomi key; failures and blank ids are only logged.
 */
package com.zalnorel.app

import android.content.Context
import android.util.Log
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

class XiaomiPushMessageReceiver : PushMessageReceiver() {

    override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
        handleRegisterResult(context, message, "onReceiveRegisterResult")
    }

    /**
     * Uses the same handler as onReceiveRegisterResult, so a register result arriving through
     * either callback is stored.
     */
    override fun onCommandResult(context: Context, message: MiPushCommandMessage) {
        handleRegisterResult(context, message, "onCommandResult")
    }

    override fun onNotificationMessageArrived(context: Context, message: MiPushMessage) = Unit

    override fun onNotificationMessageClicked(context: Context, message: MiPushMessage) = Unit

    private fun handleRegisterResult(
        context: Context,
        message: MiPushCommandMessage,
        source: String
    ) {
        // Other command results are ignored, and a nonzero resultCode counts as a failure.
        if (message.command != "register") return
        if (message.resultCode != 0L) {
            Log.w(
                TAG,
                "Xiaomi push register failed from $source: code=${message.resultCode}, reason=${message.reason}"
            )
            return
        }

        // Only the first argument is used: " abc " saves "abc", while a missing or blank one logs
        // and stores nothing.
        val regId = message.commandArguments
            ?.firstOrNull()
            ?.trim()
            ?.ifEmpty { null }
            ?: run {
                Log.w(TAG, "Xiaomi push register succeeded but regId is empty from $source")
                return
            }

        PushTokenCache.save(context.applicationContext, PushTokenCache.XIAOMI_TOKEN_KEY, regId)
    }

    companion object {
        private const val TAG = "XiaomiPushReceiver"
    }
}

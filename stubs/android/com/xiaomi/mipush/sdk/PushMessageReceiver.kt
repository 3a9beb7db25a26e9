// Stand-in for the Xiaomi push SDK, which no registry serves: the members this app uses. The
// device's push service that would deliver these callbacks is not part of it.
package com.xiaomi.mipush.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * onReceive ignores intents, so no callback runs; the SDK's receiver dispatches them.
 */
abstract class PushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = Unit

    open fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) = Unit

    open fun onCommandResult(context: Context, message: MiPushCommandMessage) = Unit

    open fun onNotificationMessageArrived(context: Context, message: MiPushMessage) = Unit

    open fun onNotificationMessageClicked(context: Context, message: MiPushMessage) = Unit
}

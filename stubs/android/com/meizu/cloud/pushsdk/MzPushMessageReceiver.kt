// Stand-in for the Meizu push SDK, which no registry serves: the members this app uses. The
// device's push service that would deliver these callbacks is not part of it.
package com.meizu.cloud.pushsdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.meizu.cloud.pushsdk.handler.MzPushMessage
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus

/**
 * onReceive ignores every intent, so no callback here ever runs; the SDK's receiver dispatches
 * them.
 */
abstract class MzPushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = Unit

    abstract fun onRegisterStatus(context: Context, registerStatus: RegisterStatus)

    abstract fun onMessage(context: Context, message: String, platformExtra: String)

    abstract fun onNotificationArrived(context: Context, mzPushMessage: MzPushMessage)

    abstract fun onNotificationClicked(context: Context, mzPushMessage: MzPushMessage)

    abstract fun onNotificationDeleted(context: Context, mzPushMessage: MzPushMessage)
}

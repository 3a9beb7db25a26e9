// Stand-in for the vivo push SDK, which no registry serves: the members this app uses. The
// device's push service that would deliver these callbacks is not part of it.
package com.vivo.push.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.model.UnvarnishedMessage

/**
 * onReceive ignores intents, so no callback runs; the SDK's receiver dispatches them.
 */
abstract class OpenClientPushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = Unit

    open fun onReceiveRegId(context: Context, regId: String?) = Unit

    open fun onTransmissionMessage(context: Context, message: UnvarnishedMessage?) = Unit

    open fun onNotificationMessageClicked(context: Context, message: UPSNotificationMessage?) = Unit
}

/*
 * Receives vivo push SDK callbacks. A non-blank registration id is trimmed and handed to
 * VivoPushTokenProvider, which caches it and wakes any waiting callers. Transmission messages and
 * notification clicks are only logged.
 */
package com.zalnorel.app

import android.content.Context
import android.util.Log
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.model.UnvarnishedMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

class VivoPushMessageReceiver : OpenClientPushMessageReceiver() {

    override fun onReceiveRegId(context: Context, regId: String?) {
        // A null or blank id returns early, so callers waiting in VivoPushTokenProvider keep
        // polling until their own deadline.
        val cleanRegId = regId?.trim()?.takeIf { it.isNotEmpty() } ?: return
        Log.i(TAG, "vivo push regId refreshed")
        VivoPushTokenProvider.onRegIdReceived(context, cleanRegId)
    }

    override fun onTransmissionMessage(context: Context, message: UnvarnishedMessage?) {
        Log.i(TAG, "vivo push transmission message received")
    }

    override fun onNotificationMessageClicked(context: Context, message: UPSNotificationMessage?) {
        Log.i(TAG, "vivo push notification clicked")
    }

    companion object {
        private const val TAG = "VivoPushReceiver"
    }
}

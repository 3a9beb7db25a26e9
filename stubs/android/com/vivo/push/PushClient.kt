// Stand-in for the vivo push SDK, which no registry serves: the members this app uses.
package com.vivo.push

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.vivo.push.listener.IPushQueryActionListener
import java.util.UUID

/**
 * Plays a device's push service: turning push on registers this app once and assigns it a reg id,
 * kept in the app's own storage. Its answers come on the main thread, as soon as it runs.
 */
class PushClient private constructor(private val context: Context) {
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Push is supported wherever this stand-in runs. */
    val isSupport: Boolean = true

    /** The app's consent is all that the configuration carries, and this service needs none. */
    fun initialize(config: PushConfig) = Unit

    /** Registers this app (once) and answers 0. */
    fun turnOnPush(listener: IPushActionListener) {
        if (storedRegId() == null) {
            // A local random UUID, not a server-issued reg id; it lasts until app data is cleared.
            storage().edit().putString(KEY_REG_ID, UUID.randomUUID().toString()).apply()
        }
        mainHandler.post { listener.onStateChanged(0) }
    }

    /** The id assigned at registration, or [CODE_NOT_REGISTERED] before it. */
    fun getRegId(listener: IPushQueryActionListener) {
        val regId = storedRegId()
        mainHandler.post {
            if (regId != null) listener.onSuccess(regId) else listener.onFail(CODE_NOT_REGISTERED)
        }
    }

    private fun storedRegId(): String? = storage().getString(KEY_REG_ID, null)

    private fun storage() = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE)

    companion object {
        const val CODE_NOT_REGISTERED = 10002
        private const val STORAGE = "vivo_push_client"
        private const val KEY_REG_ID = "reg_id"

        // A new client each call, unlike the SDK's single instance; they share one stored id.
        fun getInstance(context: Context): PushClient = PushClient(context.applicationContext)
    }
}

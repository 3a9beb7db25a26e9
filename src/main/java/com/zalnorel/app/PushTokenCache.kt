/*
 * Stores push registration tokens from several vendors in one private SharedPreferences file, with
 * one key per vendor. Reads trim the stored value and treat a blank one as absent, so callers get
 * either a usable token or null.
 */
package com.zalnorel.app

import android.content.Context

object PushTokenCache {
    const val PREFS_NAME = "push_device_info"
    const val XIAOMI_TOKEN_KEY = "xiaomi_reg_id"
    const val HUAWEI_TOKEN_KEY = "huawei_push_token"
    const val HONOR_TOKEN_KEY = "honor_push_token"
    const val OPPO_TOKEN_KEY = "oppo_register_id"
    const val VIVO_TOKEN_KEY = "vivo_reg_id"
    const val MEIZU_TOKEN_KEY = "meizu_push_id"

    fun get(context: Context, tokenKey: String): String? =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(tokenKey, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    /**
     * Writes the token exactly as given, without trimming, and applies it asynchronously. Trimming
     * happens only when get reads it back.
     */
    fun save(context: Context, tokenKey: String, token: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(tokenKey, token)
            .apply()
    }
}

// Stand-in for the Xiaomi push SDK, which no registry serves: the members this app uses. The
// device's push service that would deliver these callbacks is not part of it.
package com.xiaomi.mipush.sdk

/** The result of a command such as "register"; a resultCode of 0 is success. */
class MiPushCommandMessage(
    var command: String? = null,
    var resultCode: Long = 0L,
    var reason: String? = null,
    var commandArguments: List<String>? = null
)

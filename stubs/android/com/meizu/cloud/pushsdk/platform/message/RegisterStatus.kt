// Stand-in for the Meizu push SDK, which no registry serves: the members this app uses. The
// device's push service that would deliver these callbacks is not part of it.
package com.meizu.cloud.pushsdk.platform.message

/** The answer to a registration: the push id, or a code and message when it failed. */
class RegisterStatus(
    var pushId: String? = null,
    var code: String? = null,
    var message: String? = null
)

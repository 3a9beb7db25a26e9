// Stand-in for the vivo push SDK, which no registry serves: the members this app uses.
package com.vivo.push.model

/**
 * No fields here, unlike the SDK's notification message.
 */
class UPSNotificationMessage

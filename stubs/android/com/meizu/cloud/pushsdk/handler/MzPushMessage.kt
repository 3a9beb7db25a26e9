// Stand-in for the Meizu push SDK, which no registry serves: the members this app uses. The
// device's push service that would deliver these callbacks is not part of it.
package com.meizu.cloud.pushsdk.handler

/**
 * Carries nothing here; the SDK's message carries its title and content.
 */
class MzPushMessage

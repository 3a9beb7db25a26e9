/*
 * When tapped, it sends a home_widget background broadcast carrying a fixed title-click URI, so
 * the handler registered on the home_widget side can react.
 */
package com.zalnorel.app.glance

import android.content.Context
import android.net.Uri
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import es.antonborri.home_widget.HomeWidgetBackgroundIntent

class InteractiveAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters
    ) {

        val backgroundIntent = HomeWidgetBackgroundIntent.getBroadcast(
            context,
            Uri.parse("homeWidgetExample://titleClicked")
        )
        backgroundIntent.send()
    }
}

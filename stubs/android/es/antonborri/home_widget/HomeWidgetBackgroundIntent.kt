// Stand-in for the home_widget Flutter plugin, which no registry serves: only what this app calls.
package es.antonborri.home_widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Targets the package only, not the library's own background receiver.
 */
object HomeWidgetBackgroundIntent {
    const val ACTION_BACKGROUND = "es.antonborri.home_widget.action.BACKGROUND"

    /** A broadcast to this app that carries [uri], for the app's other side to handle. */
    fun getBroadcast(context: Context, uri: Uri?): PendingIntent {
        val intent = Intent(ACTION_BACKGROUND).setPackage(context.packageName).setData(uri)
        return PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}

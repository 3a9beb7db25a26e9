// Stand-in for the home_widget Flutter plugin, which no registry serves: only what this app calls.
package es.antonborri.home_widget

import android.content.Context
import android.content.SharedPreferences

object HomeWidgetPlugin {
    internal const val PREFERENCES = "HomeWidgetPreferences"

    /** The plugin's own preferences, where the app's other side writes the widgets' data. */
    fun getData(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}

// Stand-in for the home_widget Flutter plugin's Glance support, which no registry serves.
package es.antonborri.home_widget

import android.content.SharedPreferences

/** What a widget draws from: the plugin's preferences as they are when it is drawn. */
class HomeWidgetGlanceState(val preferences: SharedPreferences)

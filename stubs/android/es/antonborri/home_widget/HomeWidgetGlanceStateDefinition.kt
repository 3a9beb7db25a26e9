// Stand-in for the home_widget Flutter plugin's Glance support, which no registry serves.
package es.antonborri.home_widget

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.glance.state.GlanceStateDefinition
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Gives each widget the plugin's preferences, read anew whenever Glance loads the state. */
class HomeWidgetGlanceStateDefinition : GlanceStateDefinition<HomeWidgetGlanceState> {
    override suspend fun getDataStore(context: Context, fileKey: String): DataStore<HomeWidgetGlanceState> =
        PreferencesDataStore(context.applicationContext)

    override fun getLocation(context: Context, fileKey: String): File =
        File(context.applicationInfo.dataDir, "shared_prefs/${HomeWidgetPlugin.PREFERENCES}.xml")

    private class PreferencesDataStore(private val context: Context) : DataStore<HomeWidgetGlanceState> {
        override val data: Flow<HomeWidgetGlanceState> =
            flow { emit(HomeWidgetGlanceState(HomeWidgetPlugin.getData(context))) }

        override suspend fun updateData(
            transform: suspend (t: HomeWidgetGlanceState) -> HomeWidgetGlanceState
        ): HomeWidgetGlanceState = transform(HomeWidgetGlanceState(HomeWidgetPlugin.getData(context)))
    }
}

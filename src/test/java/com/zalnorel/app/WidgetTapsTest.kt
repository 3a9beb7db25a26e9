/*
 * Checks where widget taps lead. It finds the view showing a text, climbs to the nearest ancestor
 * with a click listener, clicks it, and reads the Activity intent the application was asked to
 * start.
 */
package com.zalnorel.app

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import com.zalnorel.app.glance.GoldPriceWidgetReceiver
import com.zalnorel.app.glance.GoldStatisticsWidgetReceiver
import es.antonborri.home_widget.HomeWidgetPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTapsTest {
    private val context: Context = Launcher.boot()

    /** Taps the view of widget [id] that shows [text] and answers the Activity that it starts. */
    private fun tap(id: Int, text: String): Intent {
        // Waits for the text so the view tree is complete before searching it.
        Launcher.texts(context, id, text)
        var view: View = Launcher.textViews(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id))
            .first { it.text.toString() == text }
        // The click may sit on an enclosing container, so parents are tried until one has a
        // listener.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        // nextStartedActivity returns the next recorded start and removes it from Robolectric's
        // queue.
        return shadowOf(context as Application).nextStartedActivity
    }

    @Test
    fun buttonsAndCardsOpenMainActivityWithTheLaunchAction() {
        // Logged out, the statistics widget's login button is tapped.
        val button = tap(Launcher.place(context, GoldStatisticsWidgetReceiver::class.java), "登录")
        assertEquals(MainActivity::class.java.name, button.component!!.className)
        assertEquals("es.antonborri.home_widget.action.LAUNCH", button.action)
        // The button's intent carries this data string.
        assertEquals("zalnorel", button.dataString)

        HomeWidgetPlugin.getData(context).edit().putBoolean("isLoggedIn", true).putBoolean("enabled", true)
            .putString("updateTime", "12-16 10:00").commit()
        // A member's gold price card is tapped on its update time.
        val card = tap(Launcher.place(context, GoldPriceWidgetReceiver::class.java), "12-16 10:00")
        assertEquals(MainActivity::class.java.name, card.component!!.className)
        assertEquals("es.antonborri.home_widget.action.LAUNCH", card.action)
        // Glance gives a data-less intent a URI of its own, so that each tap's PendingIntent is distinct.
        assertNotEquals("zalnorel", card.dataString)
    }
}

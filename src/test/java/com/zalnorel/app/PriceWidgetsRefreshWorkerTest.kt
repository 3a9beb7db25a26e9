/*
 * Tests PriceWidgetsRefreshWorker against a local PriceServer, covering the Activity's scheduling
 * of the unique periodic job and what one run requests and stores. Each test boots WorkManager,
 * starts a server that serves every metal at 321, writes a member with a token and may place a
 * widget. It then runs doWork off the main thread while the looper advances, and the server is
 * closed afterwards.
 */
package com.zalnorel.app

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.zalnorel.app.glance.GoldPriceWidgetReceiver
import com.zalnorel.app.glance.PriceWidgetsRefreshWorker
import com.zalnorel.server.PriceServer
import es.antonborri.home_widget.HomeWidgetPlugin
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PriceWidgetsRefreshWorkerTest {
    private val context: Context = Launcher.boot()
    /**
     * The server is built with the token "known". The failing case stores "unknown" and gets no
     * new price.
     */
    private val server = PriceServer(setOf("known")).apply {
        serveApp()
        // Every metal starts at 321, so any refreshed widget shows 321.00.
        PriceServer.METALS.forEach { prices[it] = "321" to "12-16 12:00" }
    }

    @After
    fun stopServer() = server.close()

    private fun member(token: String) = HomeWidgetPlugin.getData(context).edit()
        .putBoolean("isLoggedIn", true).putBoolean("enabled", true)
        .putString("token", token).putString("goldPrice", "100").commit()

    /**
     * The worker is built directly, not through WorkManager, so its Result can be asserted.
     */
    private fun doWork(): ListenableWorker.Result {
        val worker = TestListenableWorkerBuilder<PriceWidgetsRefreshWorker>(context).build()
        // whileIdling keeps the main looper turning so the redraws the worker triggers can finish.
        return whileIdling { worker.doWork() }
    }

    @Test
    fun appStartSchedulesOnePeriodicRefreshAndKeepsIt() {
        // The job is looked up by the unique name under which MainActivity's enqueue is expected
        // to schedule it.
        fun scheduled() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("price_widgets_periodic_refresh").get()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val first = scheduled().single().id
        // A second start has to keep the existing job rather than replace it, so the id list stays
        // [first].
        Robolectric.buildActivity(MainActivity::class.java).setup()

        val work = scheduled()
        assertEquals(listOf(first), work.map { it.id })
        // Fifteen minutes is the shortest period WorkManager allows for periodic work.
        assertEquals(TimeUnit.MINUTES.toMillis(15), work[0].periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, work[0].constraints.requiredNetworkType)
    }

    @Test
    fun noPlacedPriceWidgetMeansNoRequest() {
        member("known")
        assertEquals(ListenableWorker.Result.success(), doWork())
        // Only placed widgets count, so with none placed no metal is requested, yet the run still
        // succeeds.
        PriceServer.METALS.forEach { assertEquals(0, server.requestCount(it)) }
    }

    @Test
    fun refreshesOnlyThePlacedKinds() {
        member("known")
        val id = Launcher.place(context, GoldPriceWidgetReceiver::class.java)
        // Waits for the first draw so the widget is live before the worker runs.
        Launcher.texts(context, id)

        assertEquals(ListenableWorker.Result.success(), doWork())

        // Counts follow METALS order. Only the first entry, the gold kind placed here, is
        // requested once.
        assertEquals(listOf(1, 0, 0), PriceServer.METALS.map(server::requestCount))
        // The redraw shows the server's 321 with two decimals.
        assertTrue(Launcher.texts(context, id, "321.00").contains("321.00"))
    }

    @Test
    fun failedRefreshStillSucceedsAndKeepsTheOldPrice() {
        // A token the server was not built with, so the request fails.
        member("unknown")
        Launcher.texts(context, Launcher.place(context, GoldPriceWidgetReceiver::class.java))

        // The worker still reports success, not retry or failure.
        assertEquals(ListenableWorker.Result.success(), doWork())

        assertEquals(1, server.requestCount("gold"))
        // The failed refresh leaves the stored raw price untouched.
        assertEquals("100", HomeWidgetPlugin.getData(context).getString("goldPrice", null))
    }
}

/*
 * Plays the host side of widgets in Robolectric runs. boot must come first, because it sets up
 * WorkManager on the application. place then registers the provider if it is new, binds a fresh id
 * and sends the update to that receiver alone. texts and drawn poll the shadow manager's view for
 * that id while advancing the main looper, and top and textViews walk the view tree that results.
 * The id counter is shared by every test in the class loader.
 */
package com.zalnorel.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of a device under Robolectric: WorkManager as the system runs it, and a
 * launcher that places widgets through their receivers and reads what they show.
 */
object Launcher {
    // Glance keeps its sessions by widget id for the life of the class loader: each placed widget
    // gets an id of its own.
    private val nextWidgetId = AtomicInteger(1)

    /** The app, with WorkManager running its work at once, as it does for Glance's sessions. */
    fun boot(): Context {
        // WorkManager has to be initialised before anything enqueues work, such as MainActivity's
        // onCreate.
        val context = RuntimeEnvironment.getApplication()
        // The SynchronousExecutor runs WorkManager's tasks on the calling thread instead of a
        // background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        return context
    }

    /** Places a widget of [receiver] as a launcher does: binds an id, then sends the update. */
    fun place(context: Context, receiver: Class<*>): Int {
        // The shadow lets the test add providers and bind ids itself, jobs that the real manager
        // leaves to the system.
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(context, receiver) }
        // The provider is added only once, so placing a second widget of the same receiver does
        // not list it twice.
        if (AppWidgetManager.getInstance(context).installedProviders.none { it.provider == info.provider }) {
            manager.addInstalledProvider(info)
        }
        // getAndIncrement hands out 1, 2, 3 and so on across all tests, and never reuses an id.
        val id = nextWidgetId.getAndIncrement()
        manager.addBoundWidget(id, info)
        // Robolectric hands a broadcast to every receiver whose filter matches, the one named or
        // not: a data URI that no filter names keeps it to the named receiver, as on a device.
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, Uri.parse("widget:$id"))
                .setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        )
        // Callers pass this id to texts, drawn or GlanceAppWidgetManager.getGlanceIdBy.
        return id
    }

    /** The texts that widget [id] shows once drawn, waiting up to 10 s for [expected] if given. */
    fun texts(context: Context, id: Int, expected: String? = null): List<String> {
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        var texts = emptyList<String>()
        // Each round gives 100 ms of looper time plus 10 ms of real sleep, so 100 rounds come to
        // about 10 s of virtual time in which Glance can finish composing.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // getViewFor stays null until the RemoteViews are applied, and empty texts are
            // dropped, so a draw with no text yet does not count.
            texts = manager.getViewFor(id)?.let(::textViews).orEmpty()
                .mapNotNull { view -> view.text?.toString()?.takeIf { it.isNotEmpty() } }
            // Without expected, the first non-empty draw is returned. With expected, polling goes
            // on past earlier draws, such as the old price shown before a refresh.
            if (texts.isNotEmpty() && (expected == null || expected in texts)) return texts
            Thread.sleep(10)
        }
        // On timeout this returns the last texts seen, possibly empty, without failing, so the
        // caller's assertion shows what was on screen.
        return texts
    }

    /** The visible text views of widget [id], drawn and laid out at [width] x [height] px. */
    fun drawn(context: Context, id: Int, expected: String, width: Int, height: Int): List<TextView> {
        // Waits for expected first, so the measured view is the finished draw.
        texts(context, id, expected)
        val view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id)
        // EXACTLY specs force the given size. layout then sets each child's top, which top reads.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        return textViews(view)
    }

    /** How far [view] stands below the top of its drawn widget. */
    fun top(view: View): Int = view.top + ((view.parent as? View)?.let(::top) ?: 0)

    /** The visible text views of a drawn widget, in drawing order. */
    fun textViews(view: View): List<TextView> = when {
        // A GONE or INVISIBLE subtree adds nothing, even when its texts are set.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view)
        // Children are taken in index order, depth first.
        view is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}

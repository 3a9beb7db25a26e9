/*
 * Lets tests wait for suspending work that posts to the main looper without deadlocking. The block
 * runs on the IO dispatcher while the calling thread polls it, advancing the looper in 100 ms
 * steps up to 300 times.
 */
package com.zalnorel.app

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Runs [block] off the main thread, as Glance runs actions and WorkManager runs workers, while
 * this thread keeps the main looper going for the widgets' redraws; fails after 30 s.
 */
fun <T> whileIdling(block: suspend () -> T): T {
    val run = CoroutineScope(Dispatchers.IO).async { block() }
    repeat(300) {
        if (run.isCompleted) return runBlocking { run.await() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
    // fail is declared to return normally, so this throw gives the function its T result type.
    fail("did not finish within 30 s")
    throw AssertionError()
}

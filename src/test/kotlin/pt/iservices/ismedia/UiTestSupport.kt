package pt.iservices.ismedia

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper's due tasks until [condition] holds: the app's background work (network
 * probe, coroutines on Dispatchers.IO) reports back through the main looper. Gives up after
 * about [timeoutMs] of real time.
 */
internal fun idleUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val rounds = timeoutMs / 50
    for (i in 0 until rounds) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(50)
    }
    fail("Timed out waiting for: $what")
}

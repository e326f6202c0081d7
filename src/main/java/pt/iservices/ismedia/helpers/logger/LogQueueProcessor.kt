package pt.iservices.ismedia.helpers.logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import timber.log.Timber

/**
 * Runs the continuous queue-processing loop, waiting [delayMillis] between cycles
 * while the scope is active.
 */
suspend fun CoroutineScope.runLogQueueProcessor(delayMillis: Long) {
    // Cancelling the scope ends the loop here, or earlier, because delay throws on cancellation.
    while (isActive) {
        Timber.d("Starting new logger job cycle...")
        // Processing runs before the first delay, so the first cycle starts immediately.
        AppLogger.processAllLogQueue()

        Timber.d("Postponing new logger job cycle... delay: `${delayMillis}ms`")
        delay(delayMillis)
    }
}

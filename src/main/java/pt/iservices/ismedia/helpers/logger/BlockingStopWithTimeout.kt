package pt.iservices.ismedia.helpers.logger

import kotlinx.coroutines.withTimeout
import timber.log.Timber

/**
 * Attempts a final upload of all queued logs with a strict timeout to prevent the application from hanging on terminate.
 *
 * This is an internal-only method intended for shutdown scenarios.
 * A 15-second timeout is enforced to prevent a frozen network or IO operation from blocking the app's exit.
 */
internal suspend fun blockingStopWithTimeout() {
    try {
        withTimeout(15000) { // 15-second timeout to prevent App freezing
            flushAllLogs()
        }
    } catch (e: Exception) {
        // withTimeout's TimeoutCancellationException is also an Exception, so a timeout is logged
        // here and shutdown continues instead of propagating.
        Timber.e(e, "`AppLogger` Release upload failed or timed out: ${e.localizedMessage}")
    }
}

package pt.iservices.ismedia.helpers.logger

import timber.log.Timber

/**
 * Stops the background logging worker.
 * Sets the running flag to false and flushes all queued logs.
 */
internal suspend fun softStop() {
    // getAndSet makes stopping atomic, so concurrent callers flush only once.
    if (AppLogger.isRunning.getAndSet(false).not()) {
        Timber.d("`AppLogger` is already stopped. Skipping stop.")
        return
    }

    AppLogger.processAllLogQueue()

    Timber.d("`AppLogger` stopped and flushed.")
}

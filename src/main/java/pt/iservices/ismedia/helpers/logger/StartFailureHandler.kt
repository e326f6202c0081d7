package pt.iservices.ismedia.helpers.logger

/**
 * Completion handler of the startup job; starts the queue processor
 * whether the job finished normally or with an error.
 */
fun onStartFailure(@Suppress("UNUSED_PARAMETER") e: Throwable?) {
    // The parameter is ignored. 300000 ms gives five minutes between queue-processing cycles.
    AppLogger.startLogQueueProcessor(300000)
}

package pt.iservices.ismedia.helpers.logger.legacy

import pt.iservices.ismedia.helpers.logger.AppLogger

object AppLoggerBridge {

    fun log(logCode: EventType, message: String, throwable: Throwable? = null) {
        // Types that are not loggable are dropped before any stack-trace work.
        if (!logCode.isLoggable()) return

        /**
         * Throwable detail:
         * - sanitized stack trace when available
         * - otherwise fall back to the exception message
         */
        val detail = AppLogger.getSanitizedStackTrace(throwable)
            ?: throwable?.localizedMessage
            ?: throwable?.message

        // The constant name is sent, e.g. "API_FAILURE", not its lowercase value.
        AppLogger.log(
            logCode = logCode.name,
            message = message,
            stackTrace = detail
        )
    }
}

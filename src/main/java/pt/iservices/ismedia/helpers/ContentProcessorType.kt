/*
 * Turns an optional text key into LEGACY or ASYNC, ignoring case and surrounding spaces, and falls
 * back to ASYNC.
 */
package pt.iservices.ismedia.helpers

import timber.log.Timber

enum class ContentProcessorType {
    LEGACY, ASYNC;

    fun isAsync() : Boolean = this == ASYNC
    fun isLegacy() : Boolean = this == LEGACY

    companion object {

        /**
         * For example, " legacy " gives LEGACY, while null, "" or "other" give ASYNC.
         */
        fun toEnum(key: String?): ContentProcessorType {
            return try {
                key?.let {
                    when(key.isEmpty()) {
                        true -> ASYNC
                        else -> {
                            entries.firstOrNull { type -> type.name.equals(key.trim(), true) } ?: ASYNC
                        }
                    }
                } ?: ASYNC
            } catch (error: Exception) {
                Timber.e(error, error.localizedMessage)
                ASYNC
            }
        }
    }
}

package pt.iservices.ismedia.helpers

sealed class DeleteResult {
    data class Success(val count: Int) : DeleteResult()
    /**
     * Partial outcome: deletedCount counts removals that still succeeded alongside the reported
     * failures.
     */
    data class Error(val deletedCount: Int, val failureReport: Map<String, String>) : DeleteResult()
}

package pt.iservices.ismedia.helpers

import java.io.File

import pt.iservices.ismedia.helpers.app_dirs.AppFolders
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType

import timber.log.Timber

internal suspend fun MediaProcessor.performSoftCleanupBlock() {
    // Errors are logged and swallowed, so cleanup never throws to its caller.
    try {
        Timber.d("Cleanup: Removing Unused Media Resource Files ...")

        // 1. Get All Currently Used Paths
        // Flatten all media paths from all channels into a single Set
        val activePaths = channelsMap.values
            .flatMap { channel -> channel.contents ?: emptyList() }
            .map { media -> media.filePath }
            .toSet()

        if (activePaths.isEmpty()) return // Don't delete everything if no file is referenced

        Timber.d("Cleanup: Found `${activePaths.size}` active files.")

        // 2. Scan Directory and Delete Unreferenced Files
        val folder = File(AppFolders.getContentFolder().absolutePath)
        if (folder.exists() && folder.isDirectory) {
            var deletedCount = 0

            // Files are matched by absolutePath, so a stored filePath in any other form gets its
            // file deleted. If listFiles returns null, nothing is deleted.
            folder.listFiles()?.forEach { file ->
                if (file.absolutePath !in activePaths) {
                    val fileName = file.name
                    // If the file is not in our "Active List", it is no longer referenced.
                    if (file.delete()) {
                        deletedCount++
                        Timber.d("Cleanup: Deleted unreferenced file: `$fileName`")
                    }
                }
            }
            Timber.d("Cleanup finished. Removed `$deletedCount` files.")
        }
    } catch (e: Exception) {
        val errMsg = e.localizedMessage ?: e.message ?: "Fail to perform soft cleanup"
        Timber.e(e, errMsg)
        AppLoggerBridge.log(
            EventType.FILE_ERROR,
            errMsg,
            e
        )
    }
}

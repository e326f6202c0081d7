package pt.iservices.ismedia.helpers.controllers

import java.io.File

import pt.iservices.ismedia.helpers.DeleteResult
import pt.iservices.ismedia.helpers.deleteFiles

/**
 * A suspend function to delete all cached files stored
 * in the disk, that was downloaded locally.
 * @param files a list of files to be deleted.
 * @param onResult a callback to handle the [DeleteResult].
 */
internal suspend fun deleteAllCachedFiles(files: List<File>, onResult: (DeleteResult) -> Unit) {
    // onResult is called only after deleteFiles returns. If deleteFiles throws, onResult is never
    // called.
    onResult(deleteFiles(files))
}

/*
 * Works out file names and on-disk paths for Media entries and checks whether their files are
 * present. checkIfFileExist passes the media's path and parsed size to
 * checkIfVideoFileIsAccessible. mountFilePath resolves a media's file inside
 * AppFolders.getContentFolder(). Every helper except the name parser catches exceptions, logs them
 * and returns "" or false instead.
 */
package pt.iservices.ismedia.helpers.app_dirs

import java.io.File
import pt.iservices.ismedia.helpers.enum_.FileState
import pt.iservices.ismedia.ws.model.Media
import timber.log.Timber

class MediaUtils {
    companion object {

        /**
         * Takes the text after the last "." as the extension and the last "/" segment up to its
         * first "." as the name, so "a/b/clip.v2.mp4" gives "clip.mp4"; a path without "/" gets
         * the name "unknown", and one without "." gets the extension "unknown".
         */
        fun getInternalFileNameByPath(path: String) : String {
            val ext : String
            var filename : String

            if(path.contains(".")) {
                ext = path.split(".").last()
            } else {
                ext = "unknown"
            }

            if(path.contains("/")) {

                val lastSegment = path.split("/").last()

                if(lastSegment.contains("."))
                    filename = lastSegment.split(".").first()
                else
                    filename = lastSegment
            } else {
                filename = "unknown"
            }

            return "$filename.$ext"

        }

        fun checkIfFileExist(media: Media): FileState {
            // The size is compared only for known, non-YouTube types. Other types only need to
            // exist. A missing or non-numeric size is checked as 0.
            val length = media.fileSize?.toLongOrNull() ?: 0L

            return if (
                checkIfVideoFileIsAccessible(
                    media.filePath,
                    length,
                    !media.fileType.isYoutube && media.fileType.isKnown
                )
            ) {
                FileState.AVAILABLE
            } else {
                FileState.NOT_AVAILABLE
            }
        }

        /**
         * Returns the absolute path only when the file is already on disk, otherwise "". Calling
         * getContentFolder() creates the app and content folders if they are missing.
         */
        fun mountFilePath(media: Media) =
            try {
                val format = media.fileFormat.orEmpty()
                val filename = media.name.orEmpty()

                if(filename.isEmpty() || format.isEmpty()) {
                    ""
                } else {
                    val basePath = AppFolders.getContentFolder().path.orEmpty()

                    if(basePath.isEmpty()) {
                        ""
                    } else {
                        // Adds the format only when the name lacks ".format", so "song" with "mp3"
                        // becomes "song.mp3" and "song.mp3" stays as it is.
                        val realFn = if(!filename.contains(".$format")) "$filename.$format" else filename

                        val path = if(File(basePath).exists()) File(basePath, realFn) else null

                        if(path!= null && path.exists()) {
                            Timber.d("Media `${media.id}` - `${media.name}` at: `${path.path}` exists!")

                            path.absolutePath
                        } else ""
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, e.localizedMessage)
                ""
            }

        fun checkIfFileIsAccessible(filePath: String?): Boolean =
            try {
                val path = filePath.orEmpty()

                if (path.isEmpty()) false else {
                    File(path).exists()
                }

            } catch (e: Exception) {
                Timber.e(e, e.localizedMessage)

                false
            }

        /**
         * With checkFSize true, the size must match exactly: a null mediaLength never equals
         * file.length(), so the result is false even when the file exists.
         */
        fun checkIfVideoFileIsAccessible(filePath: String?, mediaLength: Long?, checkFSize: Boolean = true): Boolean =
            try {
                val path = filePath.orEmpty()

                if (path.isEmpty()) false else {
                    val file = File(path)

                    if (checkFSize) {
                        file.exists() && (file.length() == mediaLength)
                    } else {
                        file.exists()
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, e.localizedMessage)

                false
            }
    }
}

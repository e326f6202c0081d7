package pt.iservices.ismedia.helpers

import java.io.File
import pt.iservices.ismedia.helpers.app_dirs.MediaUtils
import pt.iservices.ismedia.helpers.enum_.FileState
import pt.iservices.ismedia.helpers.enum_.FileType
import pt.iservices.ismedia.ws.model.Channel
import timber.log.Timber

/**
 * Step 1: each media item gets its local file path and state. A site needs no file. Any other
 * media is AVAILABLE when its file exists with the expected size and its MD5 matches fileHash;
 * a file whose MD5 differs is deleted, so the download can replace it.
 */
internal suspend fun MediaProcessor.processMediaIntegrityStep1(channels: List<Channel>) {
    channels.forEach { channel ->
        channel.contents?.forEach { media ->
            if (media.fileType == FileType.Site) {
                media.fileState = FileState.AVAILABLE
            } else {
                media.filePath = MediaUtils.mountFilePath(media)
                media.fileState = if (media.filePath.isEmpty()) FileState.DOWNLOADABLE else MediaUtils.checkIfFileExist(media)

                if (media.fileState == FileState.AVAILABLE && !media.fileHash.isNullOrEmpty() &&
                    !media.fileHash.equals(media.encryptFileInMD5(), ignoreCase = true)
                ) {
                    Timber.w("Media `${media.id}` - `${media.name}`: MD5 does not match `${media.fileHash}`, deleted: `${File(media.filePath).delete()}`")
                    media.fileState = FileState.DOWNLOADABLE
                }
            }

            if (media.fileState == FileState.AVAILABLE) {
                media.calculateMediaUIDuration()
            }
        }
    }
}

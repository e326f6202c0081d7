package pt.iservices.ismedia.helpers

import android.media.MediaMetadataRetriever
import pt.iservices.ismedia.helpers.enum_.FileState
import pt.iservices.ismedia.helpers.enum_.FileType
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import pt.iservices.ismedia.ws.model.Channel
import timber.log.Timber

/**
 * Step 2: available videos are checked. A video that fails validateMedia is downloaded again; one
 * whose width, height or bitrate exceeds the device's videoConstraints is NOT_PLAYABLE. Values the
 * file does not report are not compared.
 */
internal suspend fun MediaProcessor.processMediaIntegrityStep2(channels: List<Channel>) {
    channels.flatMap { it.contents.orEmpty() }
        .filter { it.fileType == FileType.Video && it.fileState == FileState.AVAILABLE }
        .forEach { media ->
            if (!validateMedia(media)) {
                media.fileState = FileState.DOWNLOADABLE
                return@forEach
            }

            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(media.filePath)
                val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
                val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
                val bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toIntOrNull() ?: 0

                if (width > videoConstraints.maxWidth || height > videoConstraints.maxHeight || bitrate > videoConstraints.maxBitrate) {
                    val msg = "Video `${media.id}` - `${media.name}` (${width}x${height}, ${bitrate}bps) exceeds the device limits `$videoConstraints`!"
                    Timber.w(msg)
                    AppLoggerBridge.log(EventType.VIDEO_ERROR, msg)
                    media.fileState = FileState.NOT_PLAYABLE
                }
            } catch (e: Exception) {
                Timber.e(e, e.localizedMessage)
            } finally {
                retriever.release()
            }
        }
}

package pt.iservices.ismedia.helpers

import pt.iservices.ismedia.helpers.enum_.FileState
import pt.iservices.ismedia.ws.model.Channel
import timber.log.Timber

/**
 * Step 3: every media whose file is missing or wrong is queued once for download. The queue is
 * started, and ready channels are announced, by the main-thread finish of the sync.
 */
suspend fun MediaProcessor.processMediaIntegrityStep3(channels: List<Channel>) {
    channels.flatMap { it.contents.orEmpty() }
        .filter { it.fileState == FileState.DOWNLOADABLE || it.fileState == FileState.NOT_AVAILABLE }
        .distinctBy { it.id }
        .forEach { media ->
            Timber.d("Add to download queue: `${media.id}` - `${media.name}`")
            downloadManager.addDownload(createDownloadItem(media))
        }
}

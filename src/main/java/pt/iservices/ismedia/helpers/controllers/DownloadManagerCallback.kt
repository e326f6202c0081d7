/*
 * Keeps channel media in step with download manager events. When a download finishes or fails, the
 * media is looked up in the channel manager by the download identifier, its file fields and state
 * are updated, and it is handed back through changeMediaStateAndPath. Progress events drive the
 * main activity's status bar. When the queue completes, the activity is asked to start the player,
 * and the next channel task may be scheduled. All shared state is reached through the iSMedia
 * singleton, and UI updates are skipped while mainActivity is null.
 */
package pt.iservices.ismedia.helpers.controllers

import pt.iservices.ismedia.helpers.enum_.FileState
import pt.iservices.ismedia.helpers.logger.legacy.AppLoggerBridge
import pt.iservices.ismedia.helpers.logger.legacy.EventType
import pt.iservices.ismedia.iSMedia
import pt.norvatra.downloadmanager.DownloadItem
import pt.norvatra.downloadmanager.DownloadManager

import timber.log.Timber

class DownloadManagerCallback : DownloadManager.Callback {
    override fun onDownloadStateChanges(downloadManager: DownloadManager, download: DownloadItem) {
        when (download.state) {
            DownloadItem.State.DOWNLOADED -> {
                val media = iSMedia.getInstance().channelManager.getMediaFromChannelManager(download.identifier)
                media?.let {
                    it.fileSize = "${download.fileLength}"
                    // filePath and fileName are joined with no separator added, so filePath must
                    // already end with one, as in "/data/media/" + "a.mp4".
                    it.filePath = "${download.filePath}${download.fileName}"
                    it.fileState = FileState.AVAILABLE
                    iSMedia.getInstance().channelManager.changeMediaStateAndPath(it)
                }
            }
            DownloadItem.State.ERROR -> {
                val msg =
                    "Fail to download file `${download.fileName}`...\nURL: `${download.sourceUrl}`\nDownload Id: `${download.identifier}`\nState: `${download.state}`"
                Timber.w(msg)
                AppLoggerBridge.log(EventType.DOWNLOAD_ERROR, msg)
                // The failure is logged before the media lookup, so it is recorded even when no
                // media matches the identifier.
                val media = iSMedia.getInstance().channelManager.getMediaFromChannelManager(download.identifier)
                media?.let {
                    it.fileState = FileState.NOT_AVAILABLE
                    iSMedia.getInstance().channelManager.changeMediaStateAndPath(it)
                }
            }
            else -> {}
        }
    }

    override fun onDownloadProgress(downloadManager: DownloadManager, progress: Int) {
        val globalProgress = downloadManager.globalProgress
        iSMedia.getInstance().mainActivity?.apply {
            toggleStatusBarVisibility(true)
            setStatusMessage("Download in progress...")
            setStatusProgress(progress, globalProgress)
        }
    }

    override fun onDownloadQueueCompleted(downloadManager: DownloadManager, downloadItems: List<Long>) {
        iSMedia.getInstance().mainActivity?.apply {
            toggleStatusBarVisibility(true)
            onRequestPlayerStart("Download completed, checking files integrity...")
        }

        // Starts the next channel task when every channel is ready but none is active.
        if (iSMedia.getInstance().channelManager.areAllChannelsReady() &&
            iSMedia.getInstance().channelManager.activeChannel == null
        ) {
            iSMedia.getInstance().channelManager.calculateNextChannelTask()
        }
    }
}

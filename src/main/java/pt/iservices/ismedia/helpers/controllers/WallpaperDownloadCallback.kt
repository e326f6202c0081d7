/*
 * Queues a SET_WALLPAPER command with CommandManager each time the wallpaper download queue
 * completes. State changes and progress are ignored.
 */
package pt.iservices.ismedia.helpers.controllers

import java.util.Random

import pt.iservices.ismedia.helpers.command.AppCommand
import pt.iservices.ismedia.helpers.command.CommandManager
import pt.norvatra.downloadmanager.DownloadItem
import pt.norvatra.downloadmanager.DownloadManager

class WallpaperDownloadCallback : DownloadManager.Callback{
    override fun onDownloadStateChanges(downloadManager: DownloadManager, download: DownloadItem) {
        //no-op
    }

    override fun onDownloadProgress(downloadManager: DownloadManager, progress: Int) {
        //no-op
    }

    override fun onDownloadQueueCompleted(downloadManager: DownloadManager, downloadItems: List<Long>) {
        // The id comes from a new Random and does not depend on downloadItems. The command carries
        // only its key, not a file path.
        val cmd = AppCommand(
            id = Random().nextInt(),
            commandKey = "SET_WALLPAPER",
        )
        CommandManager.addCommands(cmd)
    }
}

package pt.norvatra.downloadmanager

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * The HTTP worker of [DownloadManagerV2]: fetches [DownloadItem.sourceUrl] into
 * File(filePath, fileName), reports the file's and the queue's percent through
 * [ItemProgressNotifier] each time one of them changes, and [ItemCompletedNotifier] once the file
 * is written. Listeners are called on the main thread.
 * @return true when the file was downloaded; false on any failure (the item is then ERROR and a
 * partial file is removed).
 */
internal suspend fun downloadItemWork(item: DownloadItem, manager: DownloadManagerV2): Boolean {
    val file = File(item.filePath, item.fileName)
    item.state = DownloadItem.State.DOWNLOADING
    item.downloadProgress = 0

    try {
        val connection = URL(item.sourceUrl).openConnection() as HttpURLConnection
        if (connection is HttpsURLConnection) {
            with(manager) { connection.enableTls12() }
        }
        connection.connect()

        val responseCode = connection.responseCode
        if (responseCode != HttpURLConnection.HTTP_OK) {
            Timber.w("Download of `${item.sourceUrl}` failed: HTTP $responseCode ${connection.responseMessage}")
            connection.disconnect()
            item.state = DownloadItem.State.ERROR
            return false
        }

        // The server's length is used for the file's percent; the expected length when it sends none.
        val fileBytes = connection.contentLengthLong.takeIf { it > 0 } ?: item.fileLength ?: 0L
        file.parentFile?.mkdirs()

        var downloaded = 0L
        var filePercent = 0
        var globalPercent = 0
        connection.inputStream.use { input ->
            FileOutputStream(file).use { output ->
                val buffer = ByteArray(8192)
                var read = input.read(buffer)
                while (read != -1) {
                    output.write(buffer, 0, read)
                    downloaded += read

                    val newFilePercent = if (fileBytes > 0) (downloaded * 100 / fileBytes).toInt().coerceAtMost(100) else 0
                    val newGlobalPercent = if (manager.totalQueueBytes > 0)
                        ((manager.bytesFromFinishedFiles + downloaded) * 100 / manager.totalQueueBytes).toInt().coerceAtMost(100)
                    else newFilePercent

                    if (newFilePercent != filePercent || newGlobalPercent != globalPercent) {
                        filePercent = newFilePercent
                        globalPercent = newGlobalPercent
                        item.downloadProgress = filePercent
                        withContext(Dispatchers.Main) {
                            ItemProgressNotifier(manager, filePercent, globalPercent, item).notifyProgress()
                        }
                    }
                    read = input.read(buffer)
                }
            }
        }
        connection.disconnect()

        item.downloadProgress = 100
        item.state = DownloadItem.State.DOWNLOADED
        Timber.d("Downloaded `${item.sourceUrl}` to `${file.absolutePath}` (`$downloaded` bytes)")

        withContext(Dispatchers.Main) {
            ItemCompletedNotifier(manager, item).notifyCompleted()
        }
        return true
    } catch (e: Exception) {
        Timber.e(e, "Download of `${item.sourceUrl}` failed: ${e.localizedMessage}")
        item.state = DownloadItem.State.ERROR
        file.delete()
        return false
    }
}

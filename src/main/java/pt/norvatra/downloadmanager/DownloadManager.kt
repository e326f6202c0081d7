/*
 * Queues file downloads and fetches them one at a time over HTTP, writing each to disk and
 * reporting progress, per-item state and queue completion to an optional listener. addDownload
 * fills the queue and the byte totals, and startDownload pops the first item. Each finished or
 * failed item calls startNextDownload again from a main-thread callback, so the queue drains in
 * sequence. The byte counters are shared across all items, so the reported percentage covers the
 * whole queue rather than the current file. When the queue is empty the counters are reset and the
 * list of completed identifiers is delivered once.
 */
package pt.norvatra.downloadmanager

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.security.SecureRandom
import java.util.LinkedList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class DownloadManager(var context: Context, var listener: Callback? = null) {

    interface Callback {
        fun onDownloadProgress(downloadManager: DownloadManager, progress: Int)
        fun onDownloadQueueCompleted(downloadManager: DownloadManager, downloadItems: List<Long>)
        fun onDownloadStateChanges(downloadManager: DownloadManager, download: DownloadItem)
    }

    /**
     * Created on the first addDownload call; items leave from the head, in the order they were
     * added.
     */
    private var mDownloads: LinkedList<DownloadItem>? = null
    /**
     * Denominator of the overall percentage; it is the sum of every declared length, including
     * files skipped as already present.
     */
    private var mTotalBytesToDownload = 0L
    /**
     * Numerator of the percentage; it grows with each chunk written and with the lengths of files
     * that were skipped.
     */
    internal var mDownloadedBytes = 0L
    private var mPendingBytes = 0L
    internal var mDownloadedItems = ArrayList<Long>()
    /**
     * Set true when an item is popped and false when the queue runs empty; startDownload ignores
     * calls while it is true.
     */
    var isDownloading = false
    var globalProgress = 0

    companion object {
        private const val TAG = "DOWNLOAD_MANAGER"
    }

    /**
     * A null fileLength counts as 0 bytes in the totals. Example: an existing 500-byte file with
     * fileLength 500 and no checksum adds 500 to all three counters and is not queued.
     */
    fun addDownload(
        identifier: Long,
        url: String,
        filename: String,
        destination: String,
        fileLength: Long? = 0,
        checkSum: String? = null
    ) {
        if (mDownloads == null) mDownloads = LinkedList()

        // Check if file already exists
        mDownloads?.let {
            val destinationFile = File(destination, filename)
            if (destinationFile.exists()) {
                val destinationLength = destinationFile.length()
                // Any checksum forces the file to be queued again, even when the length on disk
                // already matches.
                if (fileLength != null && destinationLength == fileLength && checkSum == null) {
                    mPendingBytes += fileLength
                    mTotalBytesToDownload += fileLength
                    // Already on disk, so these bytes count as downloaded for the progress.
                    mDownloadedBytes += fileLength
                    return
                }
            }

            mDownloads?.add(DownloadItem(identifier, url, filename, destination, fileLength))
        }

        mPendingBytes += fileLength ?: 0
        mTotalBytesToDownload += fileLength ?: 0
    }

    /**
     * The byte counters are not reset here, because addDownload has already filled them for this
     * batch.
     */
    fun startDownload() {
        if (this.isDownloading) return

        globalProgress = 0
        mDownloadedItems.clear()

        this.startNextDownload()
    }

    /**
     * Returns true once an item is launched, without waiting for it to finish. Returns false after
     * it reports queue completion.
     */
    internal fun startNextDownload(): Boolean {
        if (mDownloads.isNullOrEmpty()) {
            // Resetting the counters here means the next batch's percentage starts from that
            // batch's own additions.
            mDownloadedBytes = 0
            mTotalBytesToDownload = 0
            mPendingBytes = 0

            // The copy lets the listener keep the list after mDownloadedItems is cleared.
            val items = ArrayList(mDownloadedItems)

            mDownloadedItems.clear()

            listener?.onDownloadQueueCompleted(this, items)

            globalProgress = 0
            isDownloading = false

            return false
        } else {
            isDownloading = true

            val item = mDownloads?.pop() ?: return startNextDownload()

            // Each item gets its own IO-bound scope, and the next item starts only from this
            // item's completion or error callback.
            CoroutineScope(Dispatchers.IO).launch {
                downloadItem(
                    item,
                    { progress ->
                        globalProgress = progress
                        listener?.onDownloadProgress(this@DownloadManager, progress)
                    },
                    { downloadedItem ->
                        downloadedItem.state = DownloadItem.State.DOWNLOADED
                        mDownloadedItems.add(downloadedItem.identifier)
                        listener?.onDownloadStateChanges(this@DownloadManager, downloadedItem)
                        startNextDownload()
                    },
                    { failedItem, message, e ->
                        failedItem.state = DownloadItem.State.ERROR
                        Timber.tag(TAG).e(e, message)
                        listener?.onDownloadStateChanges(this@DownloadManager, failedItem)
                        startNextDownload()
                    }
                )
            }

            return true
        }
    }

    /**
     * For each call, exactly one of onDownloadCompleted or onDownloadError runs, on the main
     * dispatcher, and any progress updates come before it.
     */
    private suspend fun downloadItem(
        item: DownloadItem,
        onProgressUpdate: (Int) -> Unit,
        onDownloadCompleted: (DownloadItem) -> Unit,
        onDownloadError: (DownloadItem, String, Exception?) -> Unit
    ) = withContext(Dispatchers.IO) {
        val sourceUrl = item.sourceUrl
        val url = try {
            URL(sourceUrl)
        } catch (e: MalformedURLException) {
            null
        }
        if (url == null) {
            withContext(Dispatchers.Main) {
                onDownloadError(item, "Invalid URL: $sourceUrl", null)
            }
            return@withContext
        }

        val filePath = item.filePath
        if (filePath == null) {
            withContext(Dispatchers.Main) {
                onDownloadError(item, "Invalid file path: ${item.filePath}", null)
            }
            return@withContext
        }

        try {
            // A URL whose connection is not an HttpURLConnection makes this cast throw, and the
            // catch below reports it as an error.
            val connection = url.openConnection() as HttpURLConnection
            connection.connect()

            val responseCode = connection.responseCode
            // Any status other than 200 is reported with its code and message, and nothing is
            // written to disk.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                val responseMessage = connection.responseMessage
                connection.disconnect()
                withContext(Dispatchers.Main) {
                    onDownloadError(
                        item,
                        "Server returned HTTP code: $responseCode | message: $responseMessage",
                        null
                    )
                }
                return@withContext
            }

            // FileOutputStream replaces any existing file with the same name.
            val file = File(filePath, item.fileName)
            file.parentFile?.mkdirs()

            connection.inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(8192)
                    var progress = 0
                    var bytesRead = input.read(buffer)
                    while (bytesRead != -1) {
                        output.write(buffer, 0, bytesRead)
                        mDownloadedBytes += bytesRead

                        // Only report when the overall percentage changes
                        if (mTotalBytesToDownload > 0) {
                            // Multiplying before dividing keeps whole-number precision. Example:
                            // 1010 of 2000 bytes gives 101000 / 2000 = 50.
                            val newProgress = (mDownloadedBytes * 100 / mTotalBytesToDownload).toInt()
                            // progress starts at 0 for each item, so the first nonzero percentage
                            // of each file is always reported.
                            if (newProgress != progress) {
                                progress = newProgress
                                withContext(Dispatchers.Main) {
                                    onProgressUpdate(progress)
                                }
                            }
                        }

                        bytesRead = input.read(buffer)
                    }
                }
            }
            connection.disconnect()

            withContext(Dispatchers.Main) {
                onDownloadCompleted(item)
            }
        } catch (e: Exception) {
            val message = e.toString()
            withContext(Dispatchers.Main) {
                onDownloadError(item, message, e)
            }
        }
    }

    /**
     * On API levels below 25, replaces the socket factory with one from a freshly initialised
     * "TLS" context. On newer levels the connection is returned unchanged.
     */
    fun HttpsURLConnection.enableTls12(): HttpsURLConnection {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N_MR1) {
            try {
                // Null trust managers keep the platform's certificate checks, and the host name
                // check stays in place.
                val sslContext: SSLContext = SSLContext.getInstance("TLS")
                sslContext.init(null, null, SecureRandom())
                val noSSLv3Factory: SSLSocketFactory = sslContext.socketFactory
                setSSLSocketFactory(noSSLv3Factory)
            } catch (err: Exception) {
                // A failure is only logged, and the connection keeps its existing factory.
                Timber.e(
                    err,
                    err.localizedMessage
                        ?: err.message ?: "Error while setting TLS 1.2 compatibility"
                )
            }
        }
        // Returning the receiver lets the call be chained onto connection setup.
        return this
    }
}

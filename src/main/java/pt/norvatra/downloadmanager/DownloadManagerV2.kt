/*
 * Queues download items, skipping any file already on disk at its expected length, and runs them
 * one at a time on an IO coroutine launched in the supplied scope. addDownload grows
 * totalQueueBytes. start drains the queue and adds the length of each item that downloads
 * successfully to bytesFromFinishedFiles. When the queue is empty it resets its state and calls
 * onQueueFinished on the main dispatcher. The transfer itself is done by downloadItemWork, which
 * is passed this manager. cancel stops the job, and release also drops the listener, the queue and
 * the counters.
 */
package pt.norvatra.downloadmanager

import android.os.Build
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.ConcurrentLinkedQueue
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class DownloadManagerV2(
    private val scope: CoroutineScope,
    var listener: Callback? = null,
) {

    interface Callback {
        fun onProgressUpdate(downloadProgress: Int, globalProgress: Int, item: DownloadItem)
        fun onDownloadCompleted(item: DownloadItem)
        fun onQueueFinished()
    }

    var isDownloading: Boolean = false
        private set

    private var downloadJob: Job? = null

    internal var totalQueueBytes: Long = 0L
    internal var bytesFromFinishedFiles: Long = 0L

    private val mDownloads = ConcurrentLinkedQueue<DownloadItem>()

    fun release() {
        Timber.d("Releasing `${TAG}`...")
        cancel()
        listener = null
        mDownloads.clear()
        totalQueueBytes = 0L
        bytesFromFinishedFiles = 0L
        downloadJob = null
        isDownloading = false
        Timber.d("`${TAG}` Released!")
    }

    fun addDownload(item: DownloadItem) {
        val file = File(item.filePath, item.fileName)
        // An item is skipped only when the file exists and its length equals fileLength, so an
        // item with a null fileLength is always queued.
        val exists = file.exists() && file.length() == item.fileLength
        if (exists) return
        mDownloads.add(item)
        // Unknown lengths add 0 to the global total.
        totalQueueBytes += item.fileLength ?: 0L
    }

    fun cancel() {
        downloadJob?.cancel()
        // The cancelled job never reaches its own reset, so a later start() can run again.
        isDownloading = false
    }

    fun start() {
        // Prevents a second drain loop while one is running, but items added during a run are
        // still picked up by the current loop.
        if (isDownloading) return
        isDownloading = true
        bytesFromFinishedFiles = 0L

        downloadJob = scope.launch(Dispatchers.IO) {
            while (mDownloads.isNotEmpty()) {
                // If the queue empties between the check and the poll, continue re-checks the loop
                // condition.
                val item = mDownloads.poll() ?: continue
                // Only items for which downloadItemWork returns true count toward
                // bytesFromFinishedFiles.
                if (downloadItem(item)) {
                    bytesFromFinishedFiles += item.fileLength ?: 0L
                }
            }

            isDownloading = false
            totalQueueBytes = 0L

            withContext(Dispatchers.Main) {
                listener?.onQueueFinished()
            }
        }
    }

    private suspend fun downloadItem(item: DownloadItem): Boolean =
        withContext(Dispatchers.IO) {
            downloadItemWork(item, this@DownloadManagerV2)
        }

    fun HttpsURLConnection.enableTls12(): HttpsURLConnection =
        apply {
            // A custom socket factory is installed only below N_MR1, and newer versions keep the
            // default.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                try {
                    // Null trust managers keep the platform's certificate checks, and the
                    // connection's own host name check stays in place.
                    val sc: SSLContext = SSLContext.getInstance("TLS")
                    sc.init(
                        null,
                        null,
                        SecureRandom()
                    )
                    sslSocketFactory = sc.socketFactory
                } catch (exc: Exception) {
                    // On failure the error is logged and the connection is returned unchanged.
                    val msg = exc.localizedMessage ?: exc.message ?: "Could not enable TLS 1.2"
                    Timber.e(exc, msg)
                }
            }
        }

    companion object {
        private const val TAG = "DOWNLOAD_MANAGER"
    }
}

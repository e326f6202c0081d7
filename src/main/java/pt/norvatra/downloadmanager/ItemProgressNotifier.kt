/*
 * Forwards fixed file and overall percentages for one item to the manager's listener, if set.
 */
package pt.norvatra.downloadmanager

internal class ItemProgressNotifier(
    private val manager: DownloadManagerV2,
    private val filePercent: Int,
    private val globalPercent: Int,
    private val item: DownloadItem,
) {
    fun notifyProgress() {
        manager.listener?.onProgressUpdate(filePercent, globalPercent, item)
    }
}

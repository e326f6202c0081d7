/*
 * Passes one item's completion to the manager's current listener, if one is set.
 */
package pt.norvatra.downloadmanager

internal class ItemCompletedNotifier(
    private val manager: DownloadManagerV2,
    private val item: DownloadItem,
) {
    fun notifyCompleted() {
        manager.listener?.onDownloadCompleted(item)
    }
}

/*
 * Builds a new DownloadManagerV2 on each call, passing it MediaProcessor's shared scope and
 * MediaProcessor itself.
 */
package pt.iservices.ismedia.helpers

import pt.norvatra.downloadmanager.DownloadManagerV2

internal object DownloadManagerFactory : Function0<DownloadManagerV2> {
    override fun invoke(): DownloadManagerV2 {
        return DownloadManagerV2(
            MediaProcessor.sharedScope,
            MediaProcessor
        )
    }
}
